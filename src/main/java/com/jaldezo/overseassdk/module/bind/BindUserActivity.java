/*
 * Screen for linking the current user to a Google or Facebook identity, or, when no account name
 * is stored, for starting registration. initData builds the labels and layout visibility from
 * UserUtils. A Google tap either reuses the last signed-in account or launches the sign-in intent
 * through mActivityLauncher, whose result reaches onSignInResult. Both providers end in
 * mViewModle.bindOtherAccount with a provider name, an id and an email. The LiveData observer then
 * stores the returned provider id in UserUtils and re-runs initData so the labels refresh.
 */
package com.jaldezo.overseassdk.module.bind;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;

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
import com.jaldezo.overseassdk.engine.user.BindOtherBean;
import com.jaldezo.overseassdk.engine.user.UserUtils;
import com.jaldezo.overseassdk.module.regiest.RegiestActivity;
import com.jaldezo.overseassdk.utils.CommonUtils;
import com.jaldezo.overseassdk.view.toaster.Toaster;

import java.util.Arrays;

public class BindUserActivity extends MpaasBaseFragmentActivity implements View.OnClickListener {

    private ImageView iv_bind_user_back;
    private TextView tv_bind_title, tv_bind_user_account, tv_fb_bindstate, tv_google_bindstate, tv_craet_start;
    private RelativeLayout rl_bind_user_google, rl_bind_user_facebook;
    private LinearLayout ll_has_account, ll_no_account;
    private CallbackManager facebookCallBackManager;
    /**
     * Registered in a field initializer, because the Activity Result API needs registration before
     * the activity is started. Each result is routed to onSignInResult.
     */
    private final ActivityResultLauncher<Intent> mActivityLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        this::onSignInResult
    );

    /**
     * Facebook login results handler. A token without a user id counts as a failure, a cancel is
     * toasted, and an error is only printed.
     */
    FacebookCallback<LoginResult> faceLogincallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            Log.d("LoginActivity", "loginResult:" + loginResult);
            AccessToken accessToken = loginResult.getAccessToken();
            if (TextUtils.isEmpty(accessToken.getUserId())) {
                Toaster.show("Login Fail");
            } else {
                handleFacebookLogin(accessToken);
            }
        }

        @Override
        public void onCancel() {
            Log.d("LoginActivity", "loginResult:onCancel");
            Toaster.show("Login Cancel");
        }

        @Override
        public void onError(FacebookException error) {
            error.printStackTrace();
        }
    };

    @Override
    public View getInflater() {
        return getLayoutView("activity_bind_user");
    }

    @Override
    public void initData() {
        // Both layouts depend on whether a stored account name exists. With an empty name the
        // registration prompt shows; with a non-empty name the account row shows.
        ll_no_account.setVisibility(TextUtils.isEmpty(UserUtils.getInstance().getUserAccount()) ? View.VISIBLE : View.GONE);
        ll_has_account.setVisibility(TextUtils.isEmpty(UserUtils.getInstance().getUserAccount()) ? View.GONE : View.VISIBLE);
        CommonUtils.setTextViewText(tv_bind_title, TextUtils.isEmpty(UserUtils.getInstance().getUserAccount()) ? "ACCOUNT MANAGEMENT" : "BIND ACCOUNT");
        CommonUtils.setTextViewText(tv_bind_user_account, UserUtils.getInstance().getUserAccount());
        CommonUtils.setTextViewText(tv_fb_bindstate, TextUtils.isEmpty(UserUtils.getInstance().getUserFacebookId()) ? "To bind" : "Bound");
        CommonUtils.setTextViewText(tv_google_bindstate, !TextUtils.isEmpty(UserUtils.getInstance().getUserGoogleId()) ? "Bound" : "To bind");
        // Selected means no Google id is stored. onClick starts the Google flow only while the row
        // is selected, so an already bound Google row does nothing when tapped.
        rl_bind_user_google.setSelected(TextUtils.isEmpty(UserUtils.getInstance().getUserGoogleId()));
    }

    @Override
    public void initView() {
        iv_bind_user_back = (ImageView) findViewById("iv_bind_user_back");
        tv_bind_title = (TextView) findViewById("tv_bind_title");
        tv_bind_user_account = (TextView) findViewById("tv_bind_user_account");
        rl_bind_user_google = (RelativeLayout) findViewById("rl_bind_user_google");
        tv_fb_bindstate = (TextView) findViewById("tv_fb_bindstate");
        tv_google_bindstate = (TextView) findViewById("tv_google_bindstate");
        ll_no_account = (LinearLayout) findViewById("ll_no_account");
        tv_craet_start = (TextView) findViewById("tv_craet_start");
        ll_has_account = (LinearLayout) findViewById("ll_has_account");

        tv_craet_start.setOnClickListener(this);
        iv_bind_user_back.setOnClickListener(this);
        rl_bind_user_google.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 8848 is the same request code that onClick passes to jump when opening registration. A
        // successful return re-reads the stored user data into the screen.
        if (requestCode == 8848 && resultCode == RESULT_OK) {
            initData();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v == iv_bind_user_back) {
            finish();
        } else if (v == tv_craet_start) {
            Bundle bundle = new Bundle();
            bundle.putString("START_REGIEST_KEY", "START_RIND_TYPE");
            jump(RegiestActivity.class, bundle, 8848);
        } else if (v == rl_bind_user_facebook) {
            // no action for Facebook binding
        } else if (v == rl_bind_user_google && rl_bind_user_google.isSelected()) {
            // The activity is passed as the Context so googleLogin can look up the last signed-in
            // Google account.
            googleLogin(this);
        }
    }

    /**
     * RESULT_OK does not guarantee an account: getResult throws ApiException when sign-in failed,
     * and that is only printed, with no toast. Result codes other than OK and CANCELED do nothing.
     */
    private void onSignInResult(ActivityResult result) {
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
     * Reuses a current, unexpired Facebook token when one exists. Otherwise it starts a Facebook
     * login asking only for public_profile.
     */
    private void faceBookLogin() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
        if (!isLoggedIn) {
            // fb登录 弹出 网络登录
            LoginManager.getInstance().logInWithReadPermissions(BindUserActivity.this, Arrays.asList("public_profile"));
        } else {
            if (TextUtils.isEmpty(accessToken.getUserId())) {
                Toaster.show("FaceBookLogin Fail");
            } else {
                handleFacebookLogin(accessToken);
            }
        }
    }

    private void googleLogin(Context context) {
        // A cached account skips the sign-in UI and binds at once. The sign-in client comes from
        // the OtherLoginUtils singleton.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null) {
            Intent signInIntent = OtherLoginUtils.getInstance().getmGoogleSignInClient().getSignInIntent();
            mActivityLauncher.launch(signInIntent);
        } else {
            handleSignInResult(account);
        }
    }

    private void handleFacebookLogin(AccessToken accessToken) {
        // Facebook binding sends only the user id, with an empty email, while Google binding also
        // sends the account email.
        mViewModle.bindOtherAccount("facebook", accessToken.getUserId(), "");
    }

    private void handleSignInResult(GoogleSignInAccount account) {
        Log.e("googleLogin", "signInResult:success name:" + account.getDisplayName());
        Log.e("googleLogin", "signInResult:success id:" + account.getId());
        Log.e("googleLogin", "signInResult:success email:" + account.getEmail());
        // The Google account id and email become the bind request; the name "google" must match
        // the bind_type the observer checks.
        mViewModle.bindOtherAccount("google", account.getId(), account.getEmail());
    }

    @Override
    public void startObserver() {
        super.startObserver();
        mViewModle.getMutableLiveData().observe(this, new Observer<LiveDataBean>() {
            @Override
            public void onChanged(LiveDataBean bean) {
                String tag = bean.getTag();
                switch (tag) {
                    case "BIND_ACOUNT_FAIL":
                        // Failure data is passed straight to Toaster.show.
                        Toaster.show(bean.getData());
                        break;
                    case "BIND_ACOUNT_SUCCESS":
                        // Success data must be a BindOtherBean. Any bind_type other than "google"
                        // is handled as Facebook and stores facebook_id.
                        BindOtherBean data = (BindOtherBean) bean.getData();
                        if ("google".equals(data.getBind_type())) {
                            UserUtils.getInstance().setUserGoogleId(data.getGoogle_id());
                        } else {
                            UserUtils.getInstance().setUserFacebookId(data.getFacebook_id());
                        }
                        // initData runs after the id is stored so the bound labels and the Google
                        // row's selected state reflect the new binding.
                        initData();
                        Toaster.show("Binding succeeded");
                        break;
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
