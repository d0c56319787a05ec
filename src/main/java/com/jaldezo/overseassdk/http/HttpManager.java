/*
 * Every call of the SDK to its account and payment server. The server address is the manifest
 * meta-data com.jaldezo.overseassdk.SERVER_URL, read by httpInit; each call is a POST to a path
 * under it with form parameters (adjustload: a JSON body), carrying the app id and key and, once
 * known, the Adjust ids as headers. The answer goes to the caller's JsonCallBack.
 */
package com.jaldezo.overseassdk.http;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.jaldezo.overseassdk.callback.SdkInitCallback;
import com.jaldezo.overseassdk.engine.user.AutoLoginBean;
import com.jaldezo.overseassdk.engine.user.BindOtherBean;
import com.jaldezo.overseassdk.engine.user.CheckInitBean;
import com.jaldezo.overseassdk.engine.user.CreatUserBean;
import com.jaldezo.overseassdk.engine.user.ProduceBean;
import com.jaldezo.overseassdk.engine.user.QuickRegiestBean;
import com.jaldezo.overseassdk.engine.user.UpdateBean;
import com.jaldezo.overseassdk.engine.user.UserBean;
import com.jaldezo.overseassdk.engine.user.UserUtils;
import com.jaldezo.overseassdk.engine.user.VerifyPurchaseBean;
import com.jaldezo.overseassdk.http.basebean.BaseResultBean;
import com.jaldezo.overseassdk.http.callback.JsonCallBack;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.PostRequest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one server base address and one shared set of headers, both filled by httpInit; every
 * request method builds through post, which reads them as each request is made, so httpInit has to
 * run before any call.
 */
public class HttpManager {

    private static final String SERVER_URL_KEY = "com.jaldezo.overseassdk.SERVER_URL";

    /**
     * Volatile so a thread that reads instance outside the lock in getInstance sees a fully built
     * object.
     */
    private static volatile HttpManager instance;

    /**
     * A concurrent map so it can be written and read from different threads; it refuses null keys
     * and values, so every id put into it must be non-null.
     */
    private final Map<String, String> commonHeaders = new ConcurrentHashMap<>();

    private String baseUrl;

    private String packageName;

    private HttpManager() {
    }

    /**
     * Double-checked locking: the second null test inside the lock stops two threads that both saw
     * null from each creating an instance.
     */
    public static HttpManager getInstance() {
        if (instance == null) {
            synchronized (HttpManager.class) {
                if (instance == null) {
                    instance = new HttpManager();
                }
            }
        }
        return instance;
    }

    /**
     * Reads the server address from the app's manifest meta-data; if the package lookup fails or
     * the key is absent, url stays null, and so does baseUrl.
     */
    public void httpInit(Application application, String appId, String appKey) {
        String url = null;
        try {
            Bundle metaData = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // The metaData bundle is null when the manifest declares no meta-data at all, so it is
            // checked before the key is read.
            url = metaData == null ? null : metaData.getString(SERVER_URL_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Adds a trailing slash so paths join cleanly: a value ending in "/api" becomes "/api/",
        // and post("sdk/init") then builds "/api/sdk/init"; a value already ending in "/" is kept
        // unchanged.
        baseUrl = url == null || url.endsWith("/") ? url : url + "/";
        packageName = application.getPackageName();
        // Null ids become "" because the concurrent map refuses null values; calling httpInit
        // again overwrites both headers.
        commonHeaders.put("app_id", appId == null ? "" : appId);
        commonHeaders.put("app_key", appKey == null ? "" : appKey);
    }

    /**
     * Sets or replaces the adid header; only requests built after this call carry it.
     */
    public void addAdjustAdidHeader(String adid) {
        commonHeaders.put("adid", adid);
    }

    /**
     * Same as addAdjustAdidHeader for the gps_adid header; a null id would be refused by the map.
     */
    public void addAdjustGoogleAdIdHeader(String googleAdId) {
        commonHeaders.put("gps_adid", googleAdId);
    }

    /**
     * Copies the headers present right now onto each new request, so a header added later never
     * reaches requests already built.
     */
    private <T> PostRequest<T> post(String path) {
        PostRequest<T> request = OkGo.post(baseUrl + path);
        for (Map.Entry<String, String> header : commonHeaders.entrySet()) {
            request.headers(header.getKey(), header.getValue());
        }
        return request;
    }

    /**
     * Asks the server whether this app may use the SDK. Success saves the activation and the
     * agreement and privacy addresses before telling the callback.
     */
    public void checkInit(String sdkVersion, final SdkInitCallback callback) {
        // The type witness makes the request deliver BaseResultBean<CheckInitBean>, matching the
        // JsonCallBack below; each other call does the same with its own bean.
        this.<BaseResultBean<CheckInitBean>>post("sdk/init")
                .params("sdk_version", sdkVersion)
                .params("package_name", packageName)
                .execute(new JsonCallBack<CheckInitBean>() {
                    @Override
                    public void onCallBackSuccess(BaseResultBean<CheckInitBean> result) {
                        CheckInitBean bean = result.getData();
                        // Activation is saved as true on any success, even with no data, and
                        // before the callback runs, so the game sees the stored state when told;
                        // empty data leaves the stored addresses unchanged.
                        UserUtils.getInstance().saveSdkActivition(true);
                        if (bean != null) {
                            UserUtils.getInstance().setServiceAgreementUrl(bean.getUser_aggrement_url());
                            UserUtils.getInstance().setProvacyPolicyUrl(bean.getPrivacy_url());
                        }
                        if (callback != null) callback.sdkInitSuccess();
                    }

                    @Override
                    public void onCallBackError(String msg) {
                        // A failed check stores false, so the stored activation follows the latest
                        // check and not any earlier success.
                        UserUtils.getInstance().saveSdkActivition(false);
                        if (callback != null) callback.sdkInitFail();
                    }
                });
    }

    /**
     * The caller's callback is passed straight through; unlike checkInit, nothing is stored here.
     */
    public void checkUpdate(String sdkVersion, JsonCallBack<UpdateBean> callBack) {
        this.<BaseResultBean<UpdateBean>>post("sdk/update")
                .params("sdk_version", sdkVersion)
                .execute(callBack);
    }

    /**
     * loginType 1: account and password; 2: Facebook (otpCode = Facebook user id); 3: Google
     * (otpCode = Google id, secCode = e-mail); 4: auto-login (ticket = the saved token).
     */
    public void startLogin(int loginType, String account, String password, String ticket, String otpCode,
                               String secCode, JsonCallBack<UserBean> callBack) {
        // All six login fields are sent on every call; the ones the chosen loginType does not use
        // carry whatever the caller passed.
        this.<BaseResultBean<UserBean>>post("user/login")
                .params("login_type", String.valueOf(loginType))
                .params("account", account)
                .params("password", password)
                .params("ticket", ticket)
                .params("otp_code", otpCode)
                .params("sec_code", secCode)
                .execute(callBack);
    }

    /**
     * Both passwords go to the server; no match check happens here.
     */
    public void register(String account, String password, String passwordConfirm, JsonCallBack<UserBean> callBack) {
        this.<BaseResultBean<UserBean>>post("user/register")
                .params("account", account)
                .params("password", password)
                .params("password_confirm", passwordConfirm)
                .execute(callBack);
    }

    public void quickRegister(JsonCallBack<QuickRegiestBean> callBack) {
        // Sends nothing beyond the common headers; the server picks the account and password.
        this.<BaseResultBean<QuickRegiestBean>>post("user/quick_register").execute(callBack);
    }

    /** Gives the user uid (signed in through Google or Facebook) an account name and password. */
    public void setAccount(String uid, String account, String password, String passwordConfirm,
                               JsonCallBack<CreatUserBean> callBack) {
        this.<BaseResultBean<CreatUserBean>>post("user/set_account")
                .params("uid", uid)
                .params("account", account)
                .params("password", password)
                .params("password_confirm", passwordConfirm)
                .execute(callBack);
    }

    /** loginType "google" or "facebook"; email is the Google account's e-mail ("" for Facebook). */
    public void bindOtherAccount(String uid, String loginType, String loginUid, String email,
                                     JsonCallBack<BindOtherBean> callBack) {
        this.<BaseResultBean<BindOtherBean>>post("user/bind")
                .params("uid", uid)
                .params("login_type", loginType)
                .params("login_uid", loginUid)
                .params("email", email)
                .execute(callBack);
    }

    /** Toggles the user's auto-login flag on the server, which answers with the new flag. */
    public void setAutoLogin(String uid, String account, JsonCallBack<AutoLoginBean> callBack) {
        // Each call flips the flag, so two calls in a row restore it; read the answer instead of
        // assuming the new value.
        this.<BaseResultBean<AutoLoginBean>>post("user/auto_login")
                .params("uid", uid)
                .params("account", account)
                .execute(callBack);
    }

    public void profilePwd(String uid, String account, String oldPwd, String newPwd, String newPwdConfirm,
                               JsonCallBack<Object> callBack) {
        // Typed as Object because only the outcome matters; no data is read here.
        this.<BaseResultBean<Object>>post("user/profile_pwd")
                .params("uid", uid)
                .params("account", account)
                .params("old_password", oldPwd)
                .params("password", newPwd)
                .params("password_confirm", newPwdConfirm)
                .execute(callBack);
    }

    public void creatOrder(int payType, String uid, String account, float amount, String serverId, String productId,
                           String roleId, String roleName, String extraInfo1, String extraInfo2, String extraInfo3,
                           String extraInfo4, String extraInfo5, JsonCallBack<ProduceBean> callBack) {
        // Numbers go as text through String.valueOf: payType 1 becomes "1", amount 4.99f becomes
        // "4.99" and 5f becomes "5.0".
        this.<BaseResultBean<ProduceBean>>post("pay/order")
                .params("pay_type", String.valueOf(payType))
                .params("uid", uid)
                .params("account", account)
                .params("amount", String.valueOf(amount))
                .params("server_id", serverId)
                .params("product_id", productId)
                .params("role_id", roleId)
                .params("role_name", roleName)
                .params("extra_info1", extraInfo1)
                .params("extra_info2", extraInfo2)
                .params("extra_info3", extraInfo3)
                .params("extra_info4", extraInfo4)
                .params("extra_info5", extraInfo5)
                .execute(callBack);
    }

    public void VerifyPurchase(String orderNumber, String purchaseToken, String packageName, String productId,
                               JsonCallBack<VerifyPurchaseBean> callBack) {
        // packageName here is the parameter, not the field set by httpInit, so the caller chooses
        // which package is verified.
        this.<BaseResultBean<VerifyPurchaseBean>>post("pay/verify")
                .params("order_number", orderNumber)
                .params("purchase_token", purchaseToken)
                .params("package_name", packageName)
                .params("product_id", productId)
                .execute(callBack);
    }

    public void roleInfo(String serverId, String uid, String account, String roleId, String roleName,
                         String roleLevel, String serverName, int roleType, int vipLevel, int balance,
                         JsonCallBack<Object> callBack) {
        // roleLevel is already text, while roleType, vipLevel and balance are ints turned into
        // text, e.g. balance 0 becomes "0".
        this.<BaseResultBean<Object>>post("role/upload")
                .params("server_id", serverId)
                .params("uid", uid)
                .params("account", account)
                .params("role_id", roleId)
                .params("role_name", roleName)
                .params("role_level", roleLevel)
                .params("server_name", serverName)
                .params("role_type", String.valueOf(roleType))
                .params("vip_level", String.valueOf(vipLevel))
                .params("balance", String.valueOf(balance))
                .execute(callBack);
    }

    /** Reports an error to the server; the callback hears whether the report was accepted. */
    public void errorUpload(String code, String msg, final SdkInitCallback callback) {
        this.<BaseResultBean<Object>>post("log/error")
                .params("code", code)
                .params("msg", msg)
                .execute(new JsonCallBack<Object>() {
                    @Override
                    public void onCallBackSuccess(BaseResultBean<Object> result) {
                        // The callback is reused: sdkInitSuccess means the report was accepted,
                        // sdkInitFail that it was not.
                        if (callback != null) callback.sdkInitSuccess();
                    }

                    @Override
                    public void onCallBackError(String errorMsg) {
                        if (callback != null) callback.sdkInitFail();
                    }
                });
    }

    /** Sends an Adjust event, its parameters as one JSON object. */
    public void adjustload(String json, JsonCallBack<Object> callBack) {
        // upJson sends the string as the request body instead of form parameters, so the caller
        // must build the whole JSON.
        this.<BaseResultBean<Object>>post("log/adjust").upJson(json).execute(callBack);
    }
}
