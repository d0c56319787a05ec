/*
 * Front-end entry point for the SDK. initSdk stores the Application and sets up HTTP, APM, toasts
 * and Google sign-in, and the activity-launching calls rely on that stored Application afterwards.
 * Most public actions first check the UserUtils activation flag and, for logged-in actions, a
 * non-empty user token; if a check fails they show a toast and return early. Payment chains
 * server-side order creation into GooglePayUtils.startBuy and relays each outcome to the caller's
 * PayCallBack. initSdk must run before any method that starts an activity.
 */
package com.jaldezo.overseassdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.jaldezo.overseassdk.callback.LogoutCallBack;
import com.jaldezo.overseassdk.callback.PayCallBack;
import com.jaldezo.overseassdk.callback.SdkInitCallback;
import com.jaldezo.overseassdk.callback.UploadGameUserInfoCallback;
import com.jaldezo.overseassdk.callback.UserLoginCallBack;
import com.jaldezo.overseassdk.constant.GooglePayFailCode;
import com.jaldezo.overseassdk.engine.CallbackManager;
import com.jaldezo.overseassdk.engine.GooglePayUtils;
import com.jaldezo.overseassdk.engine.OtherLoginUtils;
import com.jaldezo.overseassdk.engine.apm.ApmEngine;
import com.jaldezo.overseassdk.engine.apm.ApmEventTypeEnum;
import com.jaldezo.overseassdk.engine.apm.ApmTypeEnum;
import com.jaldezo.overseassdk.engine.user.ProduceBean;
import com.jaldezo.overseassdk.engine.user.UpdateBean;
import com.jaldezo.overseassdk.engine.user.UserUtils;
import com.jaldezo.overseassdk.http.HttpManager;
import com.jaldezo.overseassdk.http.basebean.BaseResultBean;
import com.jaldezo.overseassdk.http.callback.JsonCallBack;
import com.jaldezo.overseassdk.module.login.LoginActivity;
import com.jaldezo.overseassdk.module.update.UpdateActivity;
import com.jaldezo.overseassdk.utils.TimeUtils;
import com.jaldezo.overseassdk.view.toaster.Toaster;
import com.jaldezo.overseassdk.view.xtoast.LevitationEngine;

import java.util.HashMap;
import java.util.Map;

public class OverseasSdkManager {

    /**
     * Sent to the server both by the init check in initSdk and by checkUpdate.
     */
    private static final String SDK_VERSION = "1.0.1";
    /**
     * volatile is required for the double-checked locking in getInstance, so that other threads
     * never see a partly built instance.
     */
    private volatile static OverseasSdkManager instance;
    /**
     * Assigned only in initSdk and null before then. checkUpdate and startLogin call startActivity
     * on it, so they depend on initSdk having run.
     */
    private Application application;

    private OverseasSdkManager() {

    }

    /**
     * The lock is taken only while instance is still null. The second null check inside the lock
     * stops two racing threads from both creating an instance.
     */
    public static OverseasSdkManager getInstance(){
        if(instance ==null){
            synchronized (OverseasSdkManager.class){
                if(instance ==null){
                    instance =new OverseasSdkManager();
                }
            }
        }
        return instance;
    }

    /**
     * Requires activation. On a successful response it opens UpdateActivity only when update_open
     * is 1 and passes the bean under the "updateBean" extra. Null data or any other flag value
     * does nothing; a failed request shows a toast.
     */
    public void checkUpdate() {
        if(!UserUtils.getInstance().getSdkActivition()){
            Toaster.show("Please login again to retry");
            return;
        }
        HttpManager.getInstance().checkUpdate(SDK_VERSION, new JsonCallBack<UpdateBean>() {
            @Override
            public void onCallBackSuccess(BaseResultBean<UpdateBean> bean) {
               UpdateBean updateBean =bean.getData();
               if(updateBean!=null){
                   //判断是否开启更新
                   if(updateBean.getUpdate_open()==1){
                       Intent intent =new Intent(application, UpdateActivity.class);
                       intent.putExtra("updateBean", updateBean);
                       // NEW_TASK is needed because the activity is started from the Application
                       // context, not from an Activity.
                       intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                       application.startActivity(intent);

                   }
               }
            }

            @Override
            public void onCallBackError(String errorMsg) {
                Toaster.show("check update error");
            }
        });
    }

    public Application getApplication() {
        return application;
    }

    /**
     * Unlike the other gated methods, this one returns silently without a toast when the SDK is
     * not activated or no token is present, then forwards to GooglePayUtils.
     */
    public void googlePayOnResume(Context context) {
        if(!UserUtils.getInstance().getSdkActivition()){
            return;
        }
        if (TextUtils.isEmpty(UserUtils.getInstance().getUserToken())) {
            return;
        }
        GooglePayUtils.getInstance().googlePayOnResume(context);
        Log.d("onResume", "onResume");
    }

    /**
     * The application field is stored first so later calls can use it. checkInit runs last, after
     * httpInit has received the app id and key, and reports the init outcome through callback.
     */
    public void initSdk(Application application, String appId, String appKey, String apmKey, SdkInitCallback callback) {
        this.application=application;
        HttpManager.getInstance().httpInit(application,appId, appKey);
        ApmEngine.getInstance().initApm(application,apmKey);
        Toaster.init(application);
        OtherLoginUtils.getInstance().initGoogleSignInClient(application);
        HttpManager.getInstance().checkInit(SDK_VERSION,callback);
    }

    /**
     * Needs both activation and a login token before it shows the floating ball on the given
     * activity.
     */
    public void showFloat(Activity activity) {
        if(!UserUtils.getInstance().getSdkActivition()){
            Toaster.show("Please login again to retry");
            return;
        }
        if (TextUtils.isEmpty(UserUtils.getInstance().getUserToken())) {
            Toaster.show("Please login first");
            return;
        }
        LevitationEngine.getInstance().showBall(activity);
    }

    /**
     * Passes straight through to ApmEngine, with no activation or token check.
     */
    public void startApmReport(ApmTypeEnum apmTypeEnum, ApmEventTypeEnum apmEventTypeEnum, Map<String, String> param) {
        ApmEngine.getInstance().apmReporting(apmTypeEnum, apmEventTypeEnum, param);
    }

    /**
     * Only activation is checked here, not the token, because this is how a token is obtained. The
     * listener is registered before LoginActivity starts, so it is in place when login completes;
     * a null callback is simply not registered.
     */
    public void startLogin(UserLoginCallBack userLoginCallBack) {
        if(!UserUtils.getInstance().getSdkActivition()){
            Toaster.show("Please login again to retry");
            return;
        }
        if (userLoginCallBack != null) {
            CallbackManager.getInstance().addLoginSuccessListener(userLoginCallBack);
        }
        Intent intent = new Intent(application, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        application.startActivity(intent);

    }

    /**
     * Order matters: the floating windows are dismissed, then UserUtils clears the session, then
     * the caller is told synchronously. The callback gets no failure path once both gates have
     * passed.
     */
    public void startLogout(LogoutCallBack logOutCallBack) {
        if(!UserUtils.getInstance().getSdkActivition()){
            Toaster.show("Please login again to retry");
            return;
        }
        if (TextUtils.isEmpty(UserUtils.getInstance().getUserToken())) {
            Toaster.show("Please login first");
            return;
        }
        LevitationEngine.getInstance().dissmissAll();//退出登录隐藏浮窗
        UserUtils.getInstance().logout();
        if (logOutCallBack!=null){
            logOutCallBack.logoutSuccess();
        }
        Log.d("startLogout","注销");
    }

    /**
     * Passes three gates (activation, token, then TimeUtils.timeCount()) before creating a server
     * order with the uid and account taken from UserUtils. The order response then drives the
     * Google purchase, and the inner PayCallBack forwards cancel, success and failure to the
     * caller's payCallBack whenever that is non-null.
     */
    public void startPayStep(final Activity activity, final int pay_type, final float pay_amount, final String serverId, final String productId, final String role_id, final String role_name,final String extra_info1, final String extra_info2, final String extra_info3, final String extra_info4, final String extra_info5, final PayCallBack payCallBack) {
        if(!UserUtils.getInstance().getSdkActivition()){
            Toaster.show("Please login again to retry");
            return;
        }
        if (TextUtils.isEmpty(UserUtils.getInstance().getUserToken())) {
            Toaster.show("Please login first");
            return;
        }
        // When TimeUtils.timeCount() returns true, the request is refused with a toast and no
        // order is created.
        if(TimeUtils.timeCount()){
            Toaster.show("Payment in progress, please wait");
            return;
        }

        HttpManager.getInstance().creatOrder(pay_type,UserUtils.getInstance().getUserUid(), UserUtils.getInstance().getUserAccount(), pay_amount, serverId, productId, role_id, role_name,
                extra_info1, extra_info2, extra_info3, extra_info4, extra_info5,
                new JsonCallBack<ProduceBean>() {
                    @Override
                    public void onCallBackSuccess(BaseResultBean<ProduceBean> t) {
                        // The product id and order number passed to startBuy come from the
                        // server's order response, not from the productId argument.
                        GooglePayUtils.getInstance().startBuy(activity,t.getData().getProduct_id() , t.getData().getOrder_number(), new PayCallBack() {
                            @Override
                            public void canclePay() {
                                if (payCallBack != null) {
                                    payCallBack.canclePay();
                                }
                            }

                            // Success is reported twice, as FIREBASE_APM PURCHASE and FACEBOOK_APM
                            // FACEBOOK_PURCHASE, with identical params. The currency is fixed to
                            // "USD" and the price is the float as text (4.99f becomes "4.99"). The
                            // caller is notified only after both reports.
                            @Override
                            public void paySuccess() {
                                //日志上报并回调主游戏
                                Map<String,String> firebaseApmParam =new HashMap<>();
                                firebaseApmParam.put("price",String.valueOf(pay_amount));
                                firebaseApmParam.put("role_id",role_id);
                                firebaseApmParam.put("role_name",role_name);
                                firebaseApmParam.put("uid",UserUtils.getInstance().getUserUid());
                                firebaseApmParam.put("currency","USD");
                                ApmEngine.getInstance().apmReporting(ApmTypeEnum.FIREBASE_APM,ApmEventTypeEnum.PURCHASE,firebaseApmParam);

                                Map<String,String> facebookApmParam =new HashMap<>();
                                facebookApmParam.put("price",String.valueOf(pay_amount));
                                facebookApmParam.put("role_id",role_id);
                                facebookApmParam.put("role_name",role_name);
                                facebookApmParam.put("uid",UserUtils.getInstance().getUserUid());
                                facebookApmParam.put("currency","USD");
                                ApmEngine.getInstance().apmReporting(ApmTypeEnum.FACEBOOK_APM,ApmEventTypeEnum.FACEBOOK_PURCHASE,facebookApmParam);

                                Log.d("payCallBack","paySuccess日志上报");
                                if (payCallBack != null) {

                                    payCallBack.paySuccess();
                                }
                            }

                            @Override
                            public void payFail(GooglePayFailCode googlepayFailCode) {

                                if (payCallBack != null) {
                                    payCallBack.payFail(googlepayFailCode);
                                }

                            }
                        });
                    }

                    // The failure report and the error upload both sit inside the null check, so
                    // with no payCallBack an order-creation failure produces neither. The
                    // FAIL_CREATE_FAIL code carries the server's error message to the caller.
                    @Override
                    public void onCallBackError(String errorMsg) {
                        if (payCallBack != null) {
                            GooglePayFailCode googlepayFailCode =GooglePayFailCode.FAIL_CREATE_FAIL;
                            googlepayFailCode.setErrorMsg(errorMsg);
                            payCallBack.payFail(googlepayFailCode);

                            //上报错误日志
                            HttpManager.getInstance().errorUpload("12", "Failed to create order", new SdkInitCallback() {
                                @Override
                                public void sdkInitSuccess() {

                                }

                                @Override
                                public void sdkInitFail() {

                                }
                            });
                        }
                    }
                });
    }

    /**
     * Has no activation or token check; the uid and account are read from UserUtils at call time.
     * The callback is optional and receives only success or fail, with no message.
     */
    public void uploadGameUserInfo(String roleServerId,String roleId,String roleName,String roleLevel,String roleServerName,int roleType,int vipLevel,int balance,UploadGameUserInfoCallback uploadGameUserInfoCallback){
        HttpManager.getInstance().roleInfo(roleServerId, UserUtils.getInstance().getUserUid(), UserUtils.getInstance().getUserAccount(),roleId,roleName,roleLevel,roleServerName,roleType,vipLevel,balance, new JsonCallBack<Object>() {
            @Override
            public void onCallBackSuccess(BaseResultBean<Object> t) {
                if(uploadGameUserInfoCallback!=null){
                    uploadGameUserInfoCallback.onSuccess();
                }
            }

            @Override
            public void onCallBackError(String errorMsg) {
                if(uploadGameUserInfoCallback!=null){
                    uploadGameUserInfoCallback.onFail();
                }
            }
        });
    }
    
}
