/*
 * Serves two account forms from one screen, picked by the START_REGIEST_KEY extra:
 * START_REGIEST_TYPE registers a new user, and START_RIND_TYPE passes the account and passwords to
 * the view model's setAccount. Both modes share the same field checks in onClick, and each eye
 * icon toggles whether its password field is masked. Results come through one LiveData observer. A
 * successful registration reports analytics events, stores the user, clears the tourist account
 * and notifies CallbackManager, while a successful account creation stores only the account name.
 * Either success finishes with RESULT_OK; failures show the returned message and keep the form
 * open.
 */
package com.jaldezo.overseassdk.module.regiest;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.jaldezo.overseassdk.base.LiveDataBean;
import com.jaldezo.overseassdk.base.MpaasBaseFragmentActivity;
import com.jaldezo.overseassdk.engine.CallbackManager;
import com.jaldezo.overseassdk.engine.apm.ApmEngine;
import com.jaldezo.overseassdk.engine.apm.ApmEventTypeEnum;
import com.jaldezo.overseassdk.engine.apm.ApmTypeEnum;
import com.jaldezo.overseassdk.engine.user.CreatUserBean;
import com.jaldezo.overseassdk.engine.user.UserBean;
import com.jaldezo.overseassdk.engine.user.UserUtils;
import com.jaldezo.overseassdk.utils.CommonUtils;
import com.jaldezo.overseassdk.view.toaster.Toaster;

import java.util.HashMap;

public class RegiestActivity extends MpaasBaseFragmentActivity implements View.OnClickListener {
    private ImageView iv_regiest_back;
    private TextView tv_regiest_title;
    private EditText et_regiest_account;
    private EditText et_regiest_pwd;
    private ImageView iv_regiest_pwd_eye;
    private EditText et_regiest_pwd_confirm;
    private ImageView iv_regiest_pwd_confirm_eye;
    private TextView tv_regiest_start;

    /**
     * Form mode from the START_REGIEST_KEY extra; it picks both the title and which view model
     * call onClick makes.
     */
    private String type;

    @Override
    public View getInflater() {
        return getLayoutView("activity_regiest");
    }

    @Override
    public void initData() {
        // Writes to tv_regiest_title below, so initView must already have assigned it.
        type = getIntent().getExtras().getString("START_REGIEST_KEY");
        // Any value other than START_REGIEST_TYPE, null included, gets the CREAT ACCOUNT title.
        CommonUtils.setTextViewText(tv_regiest_title, "START_REGIEST_TYPE".equals(type) ? "REGISTER" : "CREAT ACCOUNT");
    }

    @Override
    public void initView() {
        iv_regiest_back = (ImageView) findViewById("iv_regiest_back");
        tv_regiest_title = (TextView) findViewById("tv_regiest_title");
        et_regiest_account = (EditText) findViewById("et_regiest_account");
        et_regiest_pwd = (EditText) findViewById("et_regiest_pwd");
        iv_regiest_pwd_eye = (ImageView) findViewById("iv_regiest_pwd_eye");
        et_regiest_pwd_confirm = (EditText) findViewById("et_regiest_pwd_confirm");
        iv_regiest_pwd_confirm_eye = (ImageView) findViewById("iv_regiest_pwd_confirm_eye");
        tv_regiest_start = (TextView) findViewById("tv_regiest_start");

        et_regiest_pwd.setTypeface(Typeface.DEFAULT);
        et_regiest_pwd_confirm.setTypeface(Typeface.DEFAULT);

        iv_regiest_back.setOnClickListener(this);
        iv_regiest_pwd_eye.setOnClickListener(this);
        iv_regiest_pwd_confirm_eye.setOnClickListener(this);
        tv_regiest_start.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == iv_regiest_back) {
            finish();
        } else if (v == iv_regiest_pwd_eye) { // 切换眼睛显示
            // The icon's selected state records whether the password is visible: selected shows
            // plain text through HideReturnsTransformationMethod, unselected masks it.
            iv_regiest_pwd_eye.setSelected(!iv_regiest_pwd_eye.isSelected());
            et_regiest_pwd.setTransformationMethod(iv_regiest_pwd_eye.isSelected() ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
            // Changing the transformation method moves the cursor, so it is put back at the end of
            // the text.
            et_regiest_pwd.setSelection(CommonUtils.getEditText(et_regiest_pwd).length());
        } else if (v == iv_regiest_pwd_confirm_eye) {
            iv_regiest_pwd_confirm_eye.setSelected(!iv_regiest_pwd_confirm_eye.isSelected());
            et_regiest_pwd_confirm.setTransformationMethod(iv_regiest_pwd_confirm_eye.isSelected() ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
            // The same toggle for the confirmation field, using its own icon's state.
            et_regiest_pwd_confirm.setSelection(CommonUtils.getEditText(et_regiest_pwd_confirm).length());
        } else if (v == tv_regiest_start) { // 立即注册
            String account = CommonUtils.getEditText(et_regiest_account);
            String pwd = CommonUtils.getEditText(et_regiest_pwd);
            String confirmPwd = CommonUtils.getEditText(et_regiest_pwd_confirm);
            String tip = "";
            // Only the first failing check sets tip: emptiness of each field, then length bounds
            // (inclusive 4..15 and 6..15), then the match. For example, "abc123" and "abc124" both
            // pass the 6-character rule and then fail as not matching.
            if (TextUtils.isEmpty(account)) tip = "The account can’t be empty";
            else if (TextUtils.isEmpty(pwd)) tip = "The password can’t be empty";
            else if (TextUtils.isEmpty(confirmPwd)) tip = "Please confirm the password";
            else if (account.length() < 4 || account.length() > 15) tip = "The account length must be within 4~15 characters";
            else if (pwd.length() < 6 || pwd.length() > 15) tip = "The password length must be within 6~15 characters";
            else if (!pwd.equals(confirmPwd)) tip = "The passwords you typed do not match";

            if (tip.length() > 0) {
                Toaster.show(tip);
                // Stops here so no request is sent when a check fails.
                return;
            }

            // Only the two known modes send a request; any other type passes the checks and then
            // does nothing.
            if ("START_REGIEST_TYPE".equals(type))
                mViewModle.startRegiest(account, pwd, confirmPwd);
            else if ("START_RIND_TYPE".equals(type))
                mViewModle.setAccount(account, pwd, confirmPwd);
        }

    }

    @Override
    public void startObserver() {
        super.startObserver();

        mViewModle.getMutableLiveData().observe(this, new Observer<LiveDataBean>() {
            @Override
            public void onChanged(LiveDataBean liveDataBean) {

                switch (liveDataBean.getTag()) {

                    case "REGIEST_SUCCESS": {
                        // The toast comes before the null check, so it shows even when no user
                        // came back, and then the screen stays open.
                        Toaster.show("registered successful");
                        UserBean userBean = (UserBean) liveDataBean.getData();
                        if (userBean != null) {
                            // The same uid and account map goes to both the Firebase and the
                            // Facebook registration events.
                            HashMap<String, String> map = new HashMap<>();
                            map.put("uid", userBean.getUid());
                            map.put("account", userBean.getAccount());
                            ApmEngine.getInstance().apmReporting(ApmTypeEnum.FIREBASE_APM, ApmEventTypeEnum.REGISTRATION, map);
                            ApmEngine.getInstance().apmReporting(ApmTypeEnum.FACEBOOK_APM, ApmEventTypeEnum.FACEBOOK_REGISTRATION, map);
                            UserUtils.getInstance().saveUserInfo(userBean);
                            // Overwrites any stored tourist credentials with empty strings.
                            UserUtils.getInstance().saveTouristAccount("", "");
                            // Uid and token come straight from the returned bean, unlike the
                            // quick-registration screen, which reads them back from UserUtils.
                            CallbackManager.getInstance().userLoginSuccessBack(userBean.getUid(), userBean.getToken());
                            setResult(RESULT_OK);
                            finish();
                        }
                        break;
                    }
                    case "ADD_ACOUNT_SUCCESS": {
                        Toaster.show("Created successfully");
                        CreatUserBean creatUserBean = (CreatUserBean) liveDataBean.getData();
                        if (creatUserBean != null) {
                            // Account creation only updates the stored account name; it saves no
                            // token and does not call the login callback.
                            UserUtils.getInstance().setUserAccount(creatUserBean.getAccount());
                            setResult(RESULT_OK);
                            finish();
                        }
                        break;
                    }
                    // Both failure tags carry the message string as data and leave the form open
                    // for changes.
                    case "REGIEST_FAIL":
                    case "ADD_ACOUNT_FAIL": {
                        Toaster.show((String) liveDataBean.getData());
                        break;
                    }
                }
            }
        });
    }
}
