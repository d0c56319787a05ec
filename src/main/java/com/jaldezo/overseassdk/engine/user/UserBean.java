/*
 * Holds the signed-in user's record. UserUtils turns it into one JSON string with GsonUtils and
 * keeps it in SPUtils storage.
 */
package com.jaldezo.overseassdk.engine.user;

public class UserBean {

    // 用户ID
    private String uid;

    // 账号
    private String account;

    // 是否自动登录 1=是 0=否
    private int auto_login;

    // 用户Token
    private String token;

    // 绑定的Facebook账号
    private String facebook_id;

    // 绑定的Google账号
    private String google_id;

    public String getAccount() {
        return account;
    }

    /**
     * 1 means auto login is on and 0 means off. UserUtils returns 0 when no user is stored, so a
     * missing user reads as off.
     */
    public int getAuto_login() {
        return auto_login;
    }

    public String getFacebook_id() {
        return facebook_id;
    }

    public String getGoogle_id() {
        return google_id;
    }

    public String getToken() {
        return token;
    }

    public String getUid() {
        return uid;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setAuto_login(int auto_login) {
        this.auto_login = auto_login;
    }

    public void setFacebook_id(String facebook_id) {
        this.facebook_id = facebook_id;
    }

    public void setGoogle_id(String google_id) {
        this.google_id = google_id;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
