/*
 * Collects credentials or a third-party identity and hands each to mViewModle.startLogin, whose
 * outcome comes back through the LiveData watched in startObserver. The calls pass mode 4 with the
 * saved token for auto-login in initData, mode 1 with account and password, mode 2 with the
 * Facebook user id, and mode 3 with the Google id and email. Each login and register button checks
 * the agreement checkbox first. Facebook results reach faceLogincallback through the
 * CallbackManager fed from onActivityResult, while Google results arrive through
 * mActivityLauncher. Register screens are opened with request code 8848, and a RESULT_OK from them
 * finishes this screen as well.
 */
package com.jaldezo.overseassdk.module.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.Observer;

import com.adjust.sdk.Adjust;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.jaldezo.overseassdk.base.LiveDataBean;
import com.jaldezo.overseassdk.base.MpaasBaseFragmentActivity;
import com.jaldezo.overseassdk.engine.OtherLoginUtils;
import com.jaldezo.overseassdk.engine.user.UserBean;
import com.jaldezo.overseassdk.engine.user.UserUtils;
import com.jaldezo.overseassdk.module.contact.ContactUsActivity;
import com.jaldezo.overseassdk.module.quickregiest.QuickRegiestActivity;
import com.jaldezo.overseassdk.module.regiest.RegiestActivity;
import com.jaldezo.overseassdk.module.webview.CustomWebActivity;
import com.jaldezo.overseassdk.utils.CommonUtils;
import com.jaldezo.overseassdk.view.toaster.Toaster;

import java.util.Arrays;

public class LoginActivity extends MpaasBaseFragmentActivity implements View.OnClickListener {

    private static final String EMAIL = "email";
    private ImageView iv_close;
    private EditText et_account;
    private EditText et_pwd;
    private ImageView iv_pwd_eye;
    private TextView tv_login_start;
    private TextView tv_goto_regiest;
    private TextView tv_goto_quick_regiest;
    private TextView tv_goto_froget;
    private CheckBox cb_agreement;
    private TextView tv_agreement;
    private TextView tv_contact_service;

    /**
     * Created and registered with LoginManager in initData, and unregistered in onDestroy;
     * onActivityResult forwards every result whose request code is not 8848 to it, so it has to
     * exist before any such result arrives.
     */
    private CallbackManager facebookCallBackManager;
    /**
     * The three pieces are joined into tv_agreement by handleAgreemnet; the second and third
     * strings also serve as the page title passed to CustomWebActivity.
     */
    private final String PRIVACY_AGREEMENT_ONE = "Already read and agreed with ";
    private final String PRIVACY_AGREEMENT_TWO = "<Terms of Service> ";
    private final String PRIVACY_AGREEMENT_THREE = "<Privacy Policy>";

    /**
     * Registered in a field initializer so it exists before the activity starts, which
     * registerForActivityResult requires; every Google sign-in result is routed to
     * handleGoogleSignInResult.
     */
    private final ActivityResultLauncher<Intent> mActivityLauncher =  registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> handleGoogleSignInResult(result));
    private TextView iv_facebook_login;
    private TextView iv_google_login;

    /**
     * Only RESULT_OK is parsed; a cancel shows a toast, and any other result code is ignored
     * without a message. An ApiException from the task is printed and no login is started.
     */
    private void handleGoogleSignInResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result.getData());
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                handleSignInResult(account);
            } catch (ApiException e) {
                e.printStackTrace();
            }
        } else if (result.getResultCode() == Activity.RESULT_CANCELED) {
            Toaster.show("Login Cancel");
        }
    }

    /**
     * 谷歌登录
     */
    private void googleLogin(Context context) {
        // A cached Google account skips the sign-in UI and goes straight to handleSignInResult;
        // only when none is cached is the sign-in intent launched. The client is non-null here
        // because onClick returns early otherwise.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null) {
            Intent signInIntent = OtherLoginUtils.getInstance().getmGoogleSignInClient().getSignInIntent();
            mActivityLauncher.launch(signInIntent);
        } else {
            handleSignInResult(account);
        }
    }

    // builds the clickable agreement text shown next to the checkbox
    private void handleAgreemnet() {
        // Each span covers its whole piece, from 0 to length, with exclusive bounds, so text
        // appended next to it does not take on that span.
        SpannableString spannable_one = new SpannableString(PRIVACY_AGREEMENT_ONE);
        spannable_one.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // Tapping the lead-in text toggles the checkbox, acting like a label for it.
                cb_agreement.setChecked(!cb_agreement.isChecked());
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#adadad"));
                ds.setUnderlineText(false);
            }
        }, 0, spannable_one.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString spannable_two = new SpannableString(PRIVACY_AGREEMENT_TWO);
        spannable_two.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                String serviceAgreementUrl = UserUtils.getInstance().getServiceAgreementUrl();
                // With no URL stored, the tap does nothing; otherwise the URL and this piece's own
                // text go to CustomWebActivity under the keys value and title.
                if (TextUtils.isEmpty(serviceAgreementUrl)) return;
                Bundle bundle = new Bundle();
                bundle.putString("value", serviceAgreementUrl);
                bundle.putString("title", PRIVACY_AGREEMENT_TWO);
                jump(CustomWebActivity.class, bundle, false);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#5898e3"));
                ds.setUnderlineText(false);
            }
        }, 0, spannable_two.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString spannable_three = new SpannableString(PRIVACY_AGREEMENT_THREE);
        spannable_three.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                String provacyPolicyUrl = UserUtils.getInstance().getProvacyPolicyUrl();
                // Same rule as the terms link: an empty policy URL makes the tap do nothing.
                if (TextUtils.isEmpty(provacyPolicyUrl)) return;
                Bundle bundle = new Bundle();
                bundle.putString("value", provacyPolicyUrl);
                bundle.putString("title", PRIVACY_AGREEMENT_THREE);
                jump(CustomWebActivity.class, bundle, false);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#5898e3"));
                ds.setUnderlineText(false);
            }
        }, 0, spannable_three.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        // setText followed by append keeps each piece's span, and LinkMovementMethod is what makes
        // the ClickableSpans respond to taps.
        tv_agreement.setText(spannable_one);
        tv_agreement.append(spannable_two);
        tv_agreement.append(spannable_three);
        tv_agreement.setMovementMethod(LinkMovementMethod.getInstance());

    }

    @Override
    public View getInflater() {
        return getLayoutView("activity_login");
    }

    @Override
    public void initData() {
        // A stored auto-login flag of 1 starts a mode-4 login with only the saved token; the
        // prefill below runs either way.
        if (UserUtils.getInstance().getUserAutoLogin() == 1) {
            //自动登录
            mViewModle.startLogin(4, "", "", UserUtils.getInstance().getUserToken(), "","");
        }
        String touristAccount = UserUtils.getInstance().getTouristAccount();
        String touristPwd = UserUtils.getInstance().getTouristPwd();
        // Saved tourist credentials prefill both fields, and a missing value becomes an empty
        // string. They are cleared again on LOGIN_SUCCESS.
        et_account.setText(TextUtils.isEmpty(touristAccount) ? "" : touristAccount);
        et_pwd.setText(TextUtils.isEmpty(touristPwd) ? "" : touristPwd);


        // Writes to et_account, et_pwd and tv_agreement above and below rely on initView having
        // already looked those views up.
        facebookCallBackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(facebookCallBackManager, faceLogincallback);

        handleAgreemnet();

        Log.e("adiddddddddddddddddd", "adid:" + Adjust.getAdid());
    }

    @Override
    public void initView() {
        iv_close = (ImageView) findViewById("iv_close");
        et_account = (EditText) findViewById("et_account");
        et_pwd = (EditText) findViewById("et_pwd");
        et_pwd.setTypeface(Typeface.DEFAULT);
        iv_pwd_eye = (ImageView) findViewById("iv_pwd_eye");
        tv_login_start = (TextView) findViewById("tv_login_start");
        tv_goto_regiest = (TextView) findViewById("tv_goto_regiest");
        tv_goto_quick_regiest = (TextView) findViewById("tv_goto_quick_regiest");
        tv_goto_froget = (TextView) findViewById("tv_goto_froget");
        cb_agreement = (CheckBox) findViewById("cb_agreement");
        tv_agreement = (TextView) findViewById("tv_agreement");
        tv_contact_service = (TextView) findViewById("tv_contact_service");
        iv_google_login = (TextView) findViewById("iv_google_login");
        iv_facebook_login = (TextView) findViewById("iv_facebook_login");
        iv_close.setOnClickListener(this);
        iv_pwd_eye.setOnClickListener(this);
        tv_login_start.setOnClickListener(this);
        tv_goto_regiest.setOnClickListener(this);
        tv_goto_quick_regiest.setOnClickListener(this);
        tv_goto_froget.setOnClickListener(this);
        tv_contact_service.setOnClickListener(this);
        iv_google_login.setOnClickListener(this);
        iv_facebook_login.setOnClickListener(this);
    }


    /**
     * Receives the outcome of logInWithReadPermissions once onActivityResult passes it through
     * facebookCallBackManager.
     */
    FacebookCallback<LoginResult> faceLogincallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            Log.d("LoginActivity", "loginResult:" + loginResult);
            AccessToken accessToken = loginResult.getAccessToken();
            // An empty user id counts as failure because that id is the only value
            // handleFacebookLogin sends.
            if (TextUtils.isEmpty(accessToken.getUserId())) {
                Toaster.show("Login Fail");
                return;
            }
            handleFacebookLogin(accessToken);
        }

        @Override
        public void onCancel() {
            Log.d("LoginActivity", "loginResult:" + "onCancel");
            Toaster.show("Login Cancel");
        }

        @Override
        public void onError(FacebookException exception) {
            // Errors are only printed; the user sees no toast.
            exception.printStackTrace();
        }
    };

    private void handleFacebookLogin(AccessToken token) {
        // Mode 2 sends only the Facebook user id, in the fifth argument; the token string itself
        // is not passed.
        mViewModle.startLogin(2, "", "", "", token.getUserId(), "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 8848 is the request code used when opening both register screens. RESULT_OK from them
        // closes this screen too, other result codes from them are ignored, and every other
        // request goes to the Facebook manager before super runs.
        if (requestCode == 8848){
            if (resultCode == Activity.RESULT_OK){
                finish();
            }
        } else {
            facebookCallBackManager.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (view == iv_close) {//close
            // Reports cancellation through the engine's own CallbackManager, not the Facebook
            // class of the same name, before finishing.
            com.jaldezo.overseassdk.engine.CallbackManager.getInstance().userLoginCancleBack();
            finish();
        } else if (view == tv_contact_service) {
            jump(ContactUsActivity.class);
        } else if (view == iv_pwd_eye) {//eye
            // A selected eye icon means the password is shown as plain text, and unselected means
            // masked. The cursor is then put back at the end of the text after the switch.
            iv_pwd_eye.setSelected(!iv_pwd_eye.isSelected());
            et_pwd.setTransformationMethod(iv_pwd_eye.isSelected() ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
            et_pwd.setSelection(CommonUtils.getEditText(et_pwd).length());
        } else if (view == tv_login_start) {// start login
            // Checks run in order and stop at the first failure: empty account, empty password,
            // account length, password length, then agreement. For example, a 3-character account
            // with a valid password gets the account-length toast even when the box is unchecked.
            String account = CommonUtils.getEditText(et_account);
            String pwd = CommonUtils.getEditText(et_pwd);
            if (TextUtils.isEmpty(account)) {
                Toaster.show("Please enter the account");
                return;
            }

            if (TextUtils.isEmpty(pwd)) {
                Toaster.show("Please enter the password");
                return;
            }

            // Bounds are inclusive: 4 and 15 characters pass, while 3 or 16 fail. The password
            // rule below works the same way with 6 to 15.
            if (account.length() < 4 || account.length() > 15) {
                Toaster.show("Account length must be 4~15");
                return;
            }

            if (pwd.length() < 6 || pwd.length() > 15) {
                Toaster.show("Password length must be 6~15");
                return;
            }

            if (!cb_agreement.isChecked()) {
                Toaster.show("Please read and agree to the user agreement");
                return;
            }

            mViewModle.startLogin(1, account, pwd, "", "","");
        } else if (view == tv_goto_quick_regiest) {//quick register
            if (!cb_agreement.isChecked()) {
                Toaster.show("Please read and agree to the user agreement");
                return;
            }
            // Opened with request code 8848 so onActivityResult can close this screen when
            // registration returns RESULT_OK.
            jump(QuickRegiestActivity.class, null, 8848);
        } else if (view == tv_goto_froget) {//Forgot  customer service
            jump(ContactUsActivity.class);
        } else if (view == tv_goto_regiest) {// goto regiest
            if (!cb_agreement.isChecked()) {
                Toaster.show("Please read and agree to the user agreement");
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putString("START_REGIEST_KEY", "START_REGIEST_TYPE");
            // Uses the same 8848 request code as quick register, so a successful registration also
            // finishes this screen.
            jump(RegiestActivity.class, bundle, 8848);
        } else if (view == iv_facebook_login) {//FacebookLogin
            if (!cb_agreement.isChecked()) {
                Toaster.show("Please read and agree to the user agreement");
                return;
            }
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            // A cached token that has not expired skips the Facebook dialog. Otherwise the dialog
            // opens and its answer comes back through faceLogincallback.
            boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
            if (!isLoggedIn) {
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
            } else {
                if (TextUtils.isEmpty(accessToken.getUserId())) {
                    Toaster.show("Login Fail");
                    return;
                }
                handleFacebookLogin(accessToken);
            }
        } else if (view == iv_google_login) {
            if (!cb_agreement.isChecked()) {
                Toaster.show("Please read and agree to the user agreement");
                return;
            }
            // Without a Google client the tap does nothing and shows no message.
            if (OtherLoginUtils.getInstance().getmGoogleSignInClient() == null) {
                return;
            }
            googleLogin(this);

        }
    }

    private void handleSignInResult(GoogleSignInAccount account) {
        Log.e("googleLogin", "signInResult:success name:" + account.getDisplayName());
        Log.e("googleLogin", "signInResult:success id:" + account.getId());
        Log.e("googleLogin", "signInResult:success email:" + account.getEmail());
        // Mode 3 passes the Google id in the fifth argument and the email in the sixth.
        mViewModle.startLogin(3, "", "", "", account.getId(),account.getEmail());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerCallback in initData so LoginManager stops holding this activity's
        // callback manager.
        LoginManager.getInstance().unregisterCallback(facebookCallBackManager);
    }

    @Override
    public void startObserver() {
        super.startObserver();
        // With this activity as lifecycle owner, updates stop once it is destroyed.
        mViewModle.getMutableLiveData().observe(this, new Observer<LiveDataBean>() {
            @Override
            public void onChanged(LiveDataBean liveDataBean) {
                String tag = liveDataBean.getTag();
                switch (tag) {
                    case "LOGIN_SUCCESS":
                        UserBean userBean = (UserBean) liveDataBean.getData();
                        if (userBean != null) {
                            // If the reply has no token but one is already stored, the stored
                            // token is copied into the bean before saveUserInfo receives it.
                            if (TextUtils.isEmpty(userBean.getToken()) && !TextUtils.isEmpty(UserUtils.getInstance().getUserToken())) {
                                userBean.setToken(UserUtils.getInstance().getUserToken());
                            }
                        }
                        // saveUserInfo is reached even when userBean is null. The success callback
                        // then reads uid and token back from UserUtils after the save, not from
                        // the bean.
                        UserUtils.getInstance().saveUserInfo(userBean);
                        // Clears the saved tourist account and password that initData uses for
                        // prefill.
                        UserUtils.getInstance().saveTouristAccount("", "");
                        com.jaldezo.overseassdk.engine.CallbackManager.getInstance().userLoginSuccessBack(UserUtils.getInstance().getUserUid(), UserUtils.getInstance().getUserToken());
                        finish();
                        break;
                    case "LOGIN_FAIL":
                        // LOGIN_FAIL carries its message as the data; any other tag is ignored.
                        Toaster.show((String) liveDataBean.getData());
                        break;
                }
            }
        });
    }

}
