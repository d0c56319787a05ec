/*
 * Keeps the signed-in user's data and the tourist account in SPUtils key-value storage, with typed
 * accessors for each value. The user is stored as one JSON string of UserBean under USER_INFO_KEY.
 * Each getter parses that whole string again, and each setter parses it, changes one field and
 * writes it all back, so there is no cached copy to fall out of step. The agreement and privacy
 * URLs live only in fields on the singleton and are not saved to storage.
 */
package com.jaldezo.overseassdk.engine.user;

import android.text.TextUtils;

import com.facebook.AccessToken;
import com.jaldezo.overseassdk.engine.OtherLoginUtils;
import com.jaldezo.overseassdk.utils.EncodeUtils;
import com.jaldezo.overseassdk.utils.GsonUtils;
import com.jaldezo.overseassdk.utils.SPUtils;

public class UserUtils implements UserConstant {

    private static volatile UserUtils instance;

    /**
     * Held in memory only, so this is null in a new process until the setter runs.
     */
    private String serviceAgreementUrl;

    private String provacyPolicyUrl;

    private UserUtils(){

    }

    public static UserUtils getInstance(){
        if(instance == null){
            synchronized (UserUtils.class){
                if(instance == null){
                    instance = new UserUtils();
                }
            }
        }
        return instance;
    }

    public String getProvacyPolicyUrl() {
        return provacyPolicyUrl;
    }

    /**
     * 获取SDK激活状态
     * @return
     */
    public boolean getSdkActivition(){
        // Reads false until saveSdkActivition has stored a value.
        return SPUtils.getInstance().getBoolean("SDK_ACTIVITION_STATE_KEY", false);
    }

    /**
     * 获取SDK更新状态
     * @return
     */
    public boolean getSdkupdata(){
        return SPUtils.getInstance().getBoolean("SDK_UPDATA_STATE_KEY", false);
    }

    public String getServiceAgreementUrl() {
        return serviceAgreementUrl;
    }

    /**
     * 获取游客用户账号
     * @return
     */
    public String getTouristAccount(){
        return SPUtils.getInstance().getString("TOURIST_USER_ACCOUNT_KEY");
    }

    /**
     * 获取游客用户密码
     * @return
     */
    public String getTouristPwd(){
        // The password is stored Base64-encoded. A missing or empty value returns "" without
        // decoding.
        String tempPwd = SPUtils.getInstance().getString("TOURIST_USER_PWD_KEY");
        // new String uses the platform default charset, matching the getBytes call in
        // saveTouristAccount.
        return TextUtils.isEmpty(tempPwd) ? "" : new String(EncodeUtils.base64Decode(tempPwd));
    }

    /**
     * 获取用户账号
     * @return
     */
    public String getUserAccount(){
        // Returns "" only when no user can be parsed. A stored user whose account field is absent
        // returns null.
        UserBean userBean = GsonUtils.fromJson(SPUtils.getInstance().getString("USER_INFO_KEY"), UserBean.class);
        return userBean == null ? "" : userBean.getAccount();
    }

    /**
     * 获取用户自动登录状态
     * @return
     */
    public int getUserAutoLogin(){
        UserBean userBean = GsonUtils.fromJson(SPUtils.getInstance().getString("USER_INFO_KEY"), UserBean.class);
        return userBean == null ? 0 : userBean.getAuto_login();
    }

    /**
     * 获取用户Facebook_Id
     * @return
     */
    public String getUserFacebookId(){
        UserBean userBean = GsonUtils.fromJson(SPUtils.getInstance().getString("USER_INFO_KEY"), UserBean.class);
        return userBean == null ? "" : userBean.getFacebook_id();
    }

    /**
     * 获取用户Google_Id
     * @return
     */
    public String getUserGoogleId(){
        UserBean userBean = GsonUtils.fromJson(SPUtils.getInstance().getString("USER_INFO_KEY"), UserBean.class);
        return userBean == null ? "" : userBean.getGoogle_id();
    }

    /**
     * 获取用户Token
     * @return
     */
    public String getUserToken(){
        UserBean userBean = GsonUtils.fromJson(SPUtils.getInstance().getString("USER_INFO_KEY"), UserBean.class);
        return userBean == null ? "" : userBean.getToken();
    }

    /**
     * 获取用户Uid
     * @return
     */
    public String getUserUid(){
        UserBean userBean = GsonUtils.fromJson(SPUtils.getInstance().getString("USER_INFO_KEY"), UserBean.class);
        return userBean == null ? "" : userBean.getUid();
    }

    /**
     * 登出当前用户
     */
    public void logout(){
        // Clears the stored user first, then signs out of Google, then expires the Facebook access
        // token.
        saveUserInfo(null);
        OtherLoginUtils.getInstance().googleLogout();
        // 退出Facebook账号连接
        AccessToken.expireCurrentAccessToken();
    }

    /**
     * 保存SDK激活状态
     * @param sdkActivition
     */
    public void saveSdkActivition(boolean sdkActivition){
        SPUtils.getInstance().put("SDK_ACTIVITION_STATE_KEY", sdkActivition);
    }

    /**
     * 保存SDK更新状态
     */
    public void saveSdkupdata(boolean sdkupdata){
        SPUtils.getInstance().put("SDK_UPDATA_STATE_KEY", sdkupdata);
    }

    /**
     * 保存游客用户账号和密码
     * @param account
     * @param pwd
     */
    public void saveTouristAccount(String account, String pwd){
        SPUtils.getInstance().put("TOURIST_USER_ACCOUNT_KEY",account);
        // pwd must not be null, because getBytes is called on it.
        SPUtils.getInstance().put("TOURIST_USER_PWD_KEY",EncodeUtils.base64Encode2String(pwd.getBytes()));
    }

    /**
     * 保存用户信息
     * @param userBean
     */
    public void saveUserInfo(UserBean userBean) {
        // null stores an empty string rather than removing the key. The getters treat that as no
        // user whenever parsing yields null.
        SPUtils.getInstance().put("USER_INFO_KEY", userBean == null ? "" : GsonUtils.toJson(userBean));
    }

    public void setProvacyPolicyUrl(String provacyPolicyUrl) {
        this.provacyPolicyUrl = provacyPolicyUrl;
    }

    public void setServiceAgreementUrl(String serviceAgreementUrl) {
        this.serviceAgreementUrl = serviceAgreementUrl;
    }

    /**
     * 设置用户账号
     * @param account
     */
    public void setUserAccount(String account){
        // Does nothing when no user is stored, so it cannot create a user; saveUserInfo has to run
        // first.
        UserBean userBean = GsonUtils.fromJson(SPUtils.getInstance().getString("USER_INFO_KEY"), UserBean.class);
        if(userBean != null) {
            userBean.setAccount(account);
            saveUserInfo(userBean);
        }
    }

    /**
     * 设置用户自动登录状态
     * @param autoLogin
     */
    public void setUserAutoLogin(int autoLogin){
        UserBean userBean = GsonUtils.fromJson(SPUtils.getInstance().getString("USER_INFO_KEY"), UserBean.class);
        if(userBean != null) {
            userBean.setAuto_login(autoLogin);
            saveUserInfo(userBean);
        }
    }

    /**
     * 设置用户Facebook_Id
     * @param facebookId
     */
    public void setUserFacebookId(String facebookId){
        UserBean userBean = GsonUtils.fromJson(SPUtils.getInstance().getString("USER_INFO_KEY"), UserBean.class);
        if(userBean != null) {
            userBean.setFacebook_id(facebookId);
            saveUserInfo(userBean);
        }
    }

    /**
     * 设置用户Google_Id
     * @param googleId
     */
    public void setUserGoogleId(String googleId){
        UserBean userBean = GsonUtils.fromJson(SPUtils.getInstance().getString("USER_INFO_KEY"), UserBean.class);
        if(userBean != null) {
            userBean.setGoogle_id(googleId);
            saveUserInfo(userBean);
        }
    }
}
