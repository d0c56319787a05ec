/*
 * Wraps the account server calls (login, quick and normal registration, password change, account
 * binding and the auto-login toggle). Each call shows the shared loading dialog while it runs and
 * reports its outcome through the one mutableLiveData field. Every method passes a JsonCallBack to
 * HttpManager: onStart shows the dialog, onFinish closes it, and the success or error branch sends
 * a LiveDataBean whose string key names the operation and its result. All operations share
 * mutableLiveData, so callers tell results apart only by that key. The account-scoped calls read
 * the current uid from UserUtils at the moment they are made.
 */
package com.jaldezo.overseassdk.engine;

import androidx.lifecycle.MutableLiveData;

import com.lzy.okgo.request.base.Request;
import com.jaldezo.overseassdk.base.LiveDataBean;
import com.jaldezo.overseassdk.constant.ModleControlConstant;
import com.jaldezo.overseassdk.engine.user.AutoLoginBean;
import com.jaldezo.overseassdk.engine.user.BindOtherBean;
import com.jaldezo.overseassdk.engine.user.CreatUserBean;
import com.jaldezo.overseassdk.engine.user.QuickRegiestBean;
import com.jaldezo.overseassdk.engine.user.UserBean;
import com.jaldezo.overseassdk.engine.user.UserUtils;
import com.jaldezo.overseassdk.http.HttpManager;
import com.jaldezo.overseassdk.http.basebean.BaseResultBean;
import com.jaldezo.overseassdk.http.callback.JsonCallBack;
import com.jaldezo.overseassdk.view.loadingdialog.view.LoadingDialog;

/**
 * The LiveDataBean keys are plain strings such as "LOGIN_SUCCESS" or "LOGIN_FAIL", and whoever
 * reads getMutableLiveData must compare against them exactly as written here.
 */
public class BaseViewModle implements ModleControlConstant {

    /**
     * Supplied by the constructor and shared by every request from this instance; each onStart
     * shows it and each onFinish closes it.
     */
    private LoadingDialog loadingDialog;
    private MutableLiveData<LiveDataBean> mutableLiveData;

    public BaseViewModle(LoadingDialog loadingDialog) {
        this.loadingDialog = loadingDialog;
        mutableLiveData = new MutableLiveData<LiveDataBean>();
    }


    /**
     * Binds another login to the current user, whose uid is taken from UserUtils, so a user must
     * already be signed in. Success carries the BindOtherBean payload and failure carries the
     * error message string.
     */
    public void bindOtherAccount(String loginType, String loginUid, String email) {
        HttpManager.getInstance().bindOtherAccount(UserUtils.getInstance().getUserUid(),
                loginType, loginUid, email, new JsonCallBack<BindOtherBean>() {
                    @Override
                    public void onCallBackSuccess(BaseResultBean<BindOtherBean> result) {
                        mutableLiveData.postValue(new LiveDataBean("BIND_ACOUNT_SUCCESS",result.getData()));

                    }

                    @Override
                    public void onCallBackError(String errorMsg) {
                        mutableLiveData.postValue(new LiveDataBean("BIND_ACOUNT_FAIL",errorMsg));

                    }

                    // The dialog is hidden in one place, after the request ends, instead of
                    // separately in the success and error branches.
                    @Override
                    public void onFinish() {
                        super.onFinish();
                        loadingDialog.close();
                    }

                    @Override
                    public void onStart(Request<BaseResultBean<BindOtherBean>, ? extends Request> request) {
                        // super.onStart runs first so JsonCallBack's own start handling still
                        // happens before the dialog appears.
                        super.onStart(request);
                        loadingDialog.show();
                    }
                });

    }
    /**
     * Returns the one instance created in the constructor; every operation's result is sent to it,
     * told apart only by its key.
     */
    public MutableLiveData<LiveDataBean> getMutableLiveData() {
        return mutableLiveData;
    }

    /**
     * Attaches an account name and password to the current uid; passwordConfirm is the password
     * typed a second time, sent on as password_confirm.
     */
    public void setAccount(String account, String password, String passwordConfirm) {
        HttpManager.getInstance().setAccount(UserUtils.getInstance().getUserUid(),
                account, password, passwordConfirm, new JsonCallBack<CreatUserBean>() {
                    @Override
                    public void onCallBackSuccess(BaseResultBean<CreatUserBean> result) {
                        mutableLiveData.postValue(new LiveDataBean("ADD_ACOUNT_SUCCESS",result.getData()));

                    }

                    @Override
                    public void onCallBackError(String errorMsg) {
                        mutableLiveData.postValue(new LiveDataBean("ADD_ACOUNT_FAIL",errorMsg));

                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        loadingDialog.close();
                    }

                    @Override
                    public void onStart(Request<BaseResultBean<CreatUserBean>, ? extends Request> request) {
                        super.onStart(request);
                        loadingDialog.show();
                    }
                });

    }

    /**
     * Sends the current uid and account so the server toggles auto-login.
     */
    public void setAutoLogin() {
        HttpManager.getInstance().setAutoLogin(UserUtils.getInstance().getUserUid(),
                UserUtils.getInstance().getUserAccount(),new JsonCallBack<AutoLoginBean>() {
                    @Override
                    public void onCallBackSuccess(BaseResultBean<AutoLoginBean> result) {
                        // The local auto-login flag in UserUtils is updated only when the server
                        // returns data. The success key is still sent when the payload is null,
                        // and then it carries null.
                        if(result.getData()!=null)
                            UserUtils.getInstance().setUserAutoLogin(result.getData().getAuto_login());
                        mutableLiveData.postValue(new LiveDataBean("CHANGE_AUTOLOGIN_SUCCESS",result.getData()));
                    }

                    @Override
                    public void onCallBackError(String errorMsg) {
                        mutableLiveData.postValue(new LiveDataBean("CHANGE_AUTOLOGI_FAIL",errorMsg));

                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        loadingDialog.close();
                    }

                    @Override
                    public void onStart(Request<BaseResultBean<AutoLoginBean>, ? extends Request> request) {
                        super.onStart(request);
                        loadingDialog.show();

                    }
                });

    }


    /**
     * Passes all credentials unchanged to HttpManager.startLogin and reads no uid from UserUtils,
     * unlike the account-scoped calls. Success carries the UserBean.
     */
    public void startLogin(int loginType, String loginAccount, String loginPassword, String ticket, String otpCode,
                           String secCode) {
        HttpManager.getInstance().startLogin(loginType, loginAccount, loginPassword, ticket, otpCode, secCode,new JsonCallBack<UserBean>() {
            @Override
            public void onCallBackSuccess(BaseResultBean<UserBean> result) {
                mutableLiveData.postValue(new LiveDataBean("LOGIN_SUCCESS",result.getData()));

            }

            @Override
            public void onCallBackError(String errorMsg) {
                mutableLiveData.postValue(new LiveDataBean("LOGIN_FAIL",errorMsg));

            }

            @Override
            public void onFinish() {
                super.onFinish();
                loadingDialog.close();
            }

            @Override
            public void onStart(Request<BaseResultBean<UserBean>, ? extends Request> request) {
                super.onStart(request);
                loadingDialog.show();

            }
        });
    }


    /**
     * Needs the current uid. Unlike the other methods, success sends the whole BaseResultBean
     * rather than getData(), so readers of MODIF_PWD_SUCCESS receive the wrapper object.
     */
    public void startModifPwd(String account, String oldPwd, String newPwd, String newPwdConfirm) {
        HttpManager.getInstance().profilePwd(UserUtils.getInstance().getUserUid(),
                account, oldPwd, newPwd, newPwdConfirm,new JsonCallBack<Object>() {
                    @Override
                    public void onCallBackSuccess(BaseResultBean<Object> result) {
                        mutableLiveData.postValue(new LiveDataBean("MODIF_PWD_SUCCESS",result));
                    }

                    @Override
                    public void onCallBackError(String errorMsg) {
                        mutableLiveData.postValue(new LiveDataBean("MODIF_PWD_FAIL",errorMsg));

                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        loadingDialog.close();
                    }

                    @Override
                    public void onStart(Request<BaseResultBean<Object>, ? extends Request> request) {
                        super.onStart(request);
                        loadingDialog.show();
                    }
                });

    }

    /**
     * Asks the server to create an account without any input from the user; success carries a
     * QuickRegiestBean.
     */
    public void startQuickRegiest() {

        HttpManager.getInstance().quickRegister( new JsonCallBack<QuickRegiestBean>() {
            @Override
            public void onCallBackSuccess(BaseResultBean<QuickRegiestBean> result) {
                mutableLiveData.postValue(new LiveDataBean("QUICK_REGIEST_SUCCESS",result.getData()));

            }

            @Override
            public void onCallBackError(String errorMsg) {
                mutableLiveData.postValue(new LiveDataBean("QUICK_REGIEST_FAIL",errorMsg));

            }

            @Override
            public void onFinish() {
                super.onFinish();
                loadingDialog.close();
            }

            @Override
            public void onStart(Request<BaseResultBean<QuickRegiestBean>, ? extends Request> request) {
                super.onStart(request);
                loadingDialog.show();

            }
        });

    }
    /**
     * Registers with name, password and code; success carries a UserBean, the same payload type as
     * startLogin.
     */
    public void startRegiest(String name, String pwd, String code) {
        HttpManager.getInstance().register(name, pwd, code, new JsonCallBack<UserBean>() {
            @Override
            public void onCallBackSuccess(BaseResultBean<UserBean> result) {
                mutableLiveData.postValue(new LiveDataBean("REGIEST_SUCCESS",result.getData()));

            }

            @Override
            public void onCallBackError(String errorMsg) {
                mutableLiveData.postValue(new LiveDataBean("REGIEST_FAIL",errorMsg));

            }

            @Override
            public void onFinish() {
                super.onFinish();
                loadingDialog.close();
            }

            @Override
            public void onStart(Request<BaseResultBean<UserBean>, ? extends Request> request) {
                super.onStart(request);
                loadingDialog.show();

            }
        });
    }
}
