/*
 * Holds the settings returned by the init check: the package name, the user agreement and privacy
 * URLs, and an int flag for showing the Facebook login button.
 */
package com.jaldezo.overseassdk.engine.user;

public class CheckInitBean {

    // Android包名
    private String package_name;

    // 用户协议URL
    private String user_aggrement_url;

    // 隐私协议URL
    private String privacy_url;

    // 显示Facebook登录
    private int fb_btn;

    /**
     * An int rather than a boolean. This class does not interpret its values; callers decide what
     * counts as showing the button.
     */
    public int getFb_btn() {
        return fb_btn;
    }

    public String getPackage_name() {
        return package_name;
    }

    public String getPrivacy_url() {
        return privacy_url;
    }

    public String getUser_aggrement_url() {
        return user_aggrement_url;
    }

    public void setFb_btn(int fb_btn) {
        this.fb_btn = fb_btn;
    }

    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }

    public void setPrivacy_url(String privacy_url) {
        this.privacy_url = privacy_url;
    }

    public void setUser_aggrement_url(String user_aggrement_url) {
        this.user_aggrement_url = user_aggrement_url;
    }
}
