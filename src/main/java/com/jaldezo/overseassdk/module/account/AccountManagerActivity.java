/*
 * Account settings screen that shows the auto-login switch from the stored user flag, opens the
 * password and binding screens, and closes on back. Tapping the switch calls
 * mViewModle.setAutoLogin. The observer on the view model's LiveData then handles the reply by
 * tag: it toasts the failure text, or re-reads the stored flag into the switch after success.
 * initView must run before initData, because initData uses the switch that initView looks up.
 */
package com.jaldezo.overseassdk.module.account;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.lifecycle.Observer;

import com.jaldezo.overseassdk.base.LiveDataBean;
import com.jaldezo.overseassdk.base.MpaasBaseFragmentActivity;
import com.jaldezo.overseassdk.engine.user.UserUtils;
import com.jaldezo.overseassdk.module.bind.BindUserActivity;
import com.jaldezo.overseassdk.module.revise.RevisePwdActivity;
import com.jaldezo.overseassdk.view.toaster.Toaster;

public class AccountManagerActivity extends MpaasBaseFragmentActivity implements View.OnClickListener {

    private ImageView iv_account_back;
    private TextView tv_account_change_pwd, tv_account_bind;
    private SwitchCompat sh_account_autologin;

    @Override
    public View getInflater() {
        return getLayoutView("activity_account_manager");
    }

    @Override
    public void initData() {
        // The switch shows checked only when the stored flag equals 1; 0 or any other value shows
        // it off.
        sh_account_autologin.setChecked(UserUtils.getInstance().getUserAutoLogin() == 1);
    }

    @Override
    public void initView() {
        iv_account_back = (ImageView) findViewById("iv_account_back");
        tv_account_change_pwd = (TextView) findViewById("tv_account_change_pwd");
        tv_account_bind = (TextView) findViewById("tv_account_bind");
        sh_account_autologin = (SwitchCompat) findViewById("sh_account_autologin");

        iv_account_back.setOnClickListener(this);
        tv_account_change_pwd.setOnClickListener(this);
        tv_account_bind.setOnClickListener(this);

        sh_account_autologin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isPressed filters out setChecked calls made by initData and the observer, which
                // also fire this listener, so only a user tap sends a request.
                if (buttonView.isPressed()) {
                    mViewModle.setAutoLogin();
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        if (v == iv_account_back) {
            finish();
        } else if (v == tv_account_change_pwd) {
            jump(RevisePwdActivity.class);
        } else if (v == tv_account_bind) {
            jump(BindUserActivity.class);
        }
    }

    @Override
    public void startObserver() {
        super.startObserver();
        mViewModle.getMutableLiveData().observe(this, new Observer<LiveDataBean>() {
            @Override
            public void onChanged(LiveDataBean bean) {
                String tag = bean.getTag();
                switch (tag) {
                    // Tags must match the view model's strings exactly. Unmatched tags are
                    // ignored, and a failure's data must be a String.
                    case "CHANGE_AUTOLOGI_FAIL":
                        Toaster.show((String) bean.getData());
                        break;
                    case "CHANGE_AUTOLOGIN_SUCCESS":
                        // The switch is set from the stored flag rather than from the tap, so it
                        // shows whatever value the stored user data now holds.
                        sh_account_autologin.setChecked(UserUtils.getInstance().getUserAutoLogin() == 1);
                        break;
                }
            }
        });
    }
}
