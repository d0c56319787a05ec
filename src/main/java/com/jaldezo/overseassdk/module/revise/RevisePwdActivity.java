/*
 * Lets the user change a password: the screen collects an account, the old password and the new
 * password twice, checks them locally, then hands them to the view model's startModifPwd. initView
 * finds the views and makes this activity the click listener for every control, so onClick tells
 * them apart by comparing the clicked view with each stored field. The result comes back later
 * through the view model's live data, which startObserver watches. A failure shows an error toast,
 * and success closes the screen.
 */
package com.jaldezo.overseassdk.module.revise;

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
import com.jaldezo.overseassdk.utils.CommonUtils;
import com.jaldezo.overseassdk.view.toaster.Toaster;

public class RevisePwdActivity extends MpaasBaseFragmentActivity implements View.OnClickListener{

    private ImageView iv_revise_back;
    /**
     * Each password EditText pairs with the eye ImageView of the same stem. That icon's selected
     * state records whether its field currently shows plain text.
     */
    private EditText et_revise_account, et_revise_old_pwd, et_revise_new_pwd, et_revise_new_pwd_confirm;
    private ImageView iv_revise_old_pwd_eye, iv_revise_new_pwd_eye, iv_revise_new_pwd_confirm_eye;
    private TextView tv_revise_start;

    @Override
    public View getInflater() {
        return getLayoutView("activity_revise_pwd");
    }

    @Override
    public void initData() {

    }

    @Override
    public void initView() {
        iv_revise_back = (ImageView) findViewById("iv_revise_back");
        et_revise_account = (EditText) findViewById("et_revise_account");
        et_revise_old_pwd = (EditText) findViewById("et_revise_old_pwd");
        iv_revise_old_pwd_eye = (ImageView) findViewById("iv_revise_old_pwd_eye");
        et_revise_new_pwd = (EditText) findViewById("et_revise_new_pwd");
        iv_revise_new_pwd_eye = (ImageView) findViewById("iv_revise_new_pwd_eye");
        et_revise_new_pwd_confirm = (EditText) findViewById("et_revise_new_pwd_confirm");
        iv_revise_new_pwd_confirm_eye = (ImageView) findViewById("iv_revise_new_pwd_confirm_eye");
        tv_revise_start = (TextView) findViewById("tv_revise_start");

        // Resets the three password fields to the default typeface so their text and hints render
        // like the account field instead of in whatever face the layout or password input type
        // applied.
        et_revise_old_pwd.setTypeface(Typeface.DEFAULT);
        et_revise_new_pwd.setTypeface(Typeface.DEFAULT);
        et_revise_new_pwd_confirm.setTypeface(Typeface.DEFAULT);

        // All five controls share this one listener, so onClick must compare object identity with
        // these exact fields. A control found again after this call would not match.
        iv_revise_back.setOnClickListener(this);
        iv_revise_old_pwd_eye.setOnClickListener(this);
        iv_revise_new_pwd_eye.setOnClickListener(this);
        iv_revise_new_pwd_confirm_eye.setOnClickListener(this);
        tv_revise_start.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == iv_revise_back){
            finish();
        } else if (v == iv_revise_old_pwd_eye){
            // Flips the selected state first and then reads it back. For example, unselected to
            // selected switches to HideReturnsTransformationMethod, which shows the password, and
            // the next tap goes back to masking.
            iv_revise_old_pwd_eye.setSelected(!iv_revise_old_pwd_eye.isSelected());
            et_revise_old_pwd.setTransformationMethod(iv_revise_old_pwd_eye.isSelected() ?
                    HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
            // Swapping the transformation method can move the cursor, so it is put back after the
            // last character of the current text.
            et_revise_old_pwd.setSelection(CommonUtils.getEditText(et_revise_old_pwd).length());
        } else if (v == iv_revise_new_pwd_eye){
            iv_revise_new_pwd_eye.setSelected(!iv_revise_new_pwd_eye.isSelected());
            et_revise_new_pwd.setTransformationMethod(iv_revise_new_pwd_eye.isSelected() ?
                    HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
            et_revise_new_pwd.setSelection(CommonUtils.getEditText(et_revise_new_pwd).length());
        } else if (v == iv_revise_new_pwd_confirm_eye){
            iv_revise_new_pwd_confirm_eye.setSelected(!iv_revise_new_pwd_confirm_eye.isSelected());
            et_revise_new_pwd_confirm.setTransformationMethod(iv_revise_new_pwd_confirm_eye.isSelected() ?
                    HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
            et_revise_new_pwd_confirm.setSelection(CommonUtils.getEditText(et_revise_new_pwd_confirm).length());
        } else if (v == tv_revise_start){
            String account = CommonUtils.getEditText(et_revise_account);
            String old_pwd = CommonUtils.getEditText(et_revise_old_pwd);
            String new_pwd = CommonUtils.getEditText(et_revise_new_pwd);
            String new_password_again = CommonUtils.getEditText(et_revise_new_pwd_confirm);
            // Checks run in order and stop at the first failure, with one toast per tap. Account
            // empty wins over everything else. With account and old password filled and the new
            // password empty, only the new-password message shows.
            if (TextUtils.isEmpty(account)){
                Toaster.show("The account can’t be empty");
            } else if (TextUtils.isEmpty(old_pwd)){
                Toaster.show("The old password can’t be empty");
            } else if (TextUtils.isEmpty(new_pwd)){
                Toaster.show("The new password can’t be empty");
            } else if (!new_pwd.equals(new_password_again)){
                Toaster.show("Please enter the new password again");
            } else {
                // Reached only when all four values are non-empty and the two new values are
                // equal. The old and new passwords may still be identical, because no rule
                // compares them.
                mViewModle.startModifPwd(account, old_pwd, new_pwd, new_password_again);
            }
        }
    }

    @Override
    public void startObserver() {
        super.startObserver();
        // Registers with observe, passing this activity and an Observer whose onChanged receives every
        // LiveDataBean the view model posts.
        mViewModle.getMutableLiveData().observe(this, new Observer<LiveDataBean>() {
            @Override
            public void onChanged(LiveDataBean liveDataBean) {
                switch (liveDataBean.getTag()){
                    // The failure payload is cast to String, so the view model must post the
                    // message text as the data for this tag.
                    case "MODIF_PWD_FAIL":
                        Toaster.show((String) liveDataBean.getData());
                        break;
                    // Success closes the screen. Tags other than these two are ignored, so other
                    // posts on the shared live data change nothing here.
                    case "MODIF_PWD_SUCCESS":
                        Toaster.show("Modified Successfully");
                        finish();
                        break;
                }
            }
        });
    }
}
