/*
 * Runs a quick-registration screen. On start it asks the view model for a generated account and
 * fills the two fields from the QUICK_REGIEST_SUCCESS event. The start button checks both fields
 * and asks the view model to log in with them. It also captures the rl_quick_regiest layout as a
 * bitmap and saves it to the device image library. All results come back through one LiveData
 * observer keyed by string tags: a failed or empty quick registration closes the screen, and a
 * successful login stores the user and the tourist account, notifies CallbackManager and finishes
 * with RESULT_OK.
 */
package com.jaldezo.overseassdk.module.quickregiest;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.jaldezo.overseassdk.base.LiveDataBean;
import com.jaldezo.overseassdk.base.MpaasBaseFragmentActivity;
import com.jaldezo.overseassdk.engine.CallbackManager;
import com.jaldezo.overseassdk.engine.user.QuickRegiestBean;
import com.jaldezo.overseassdk.engine.user.UserBean;
import com.jaldezo.overseassdk.engine.user.UserUtils;
import com.jaldezo.overseassdk.utils.CommonUtils;
import com.jaldezo.overseassdk.view.toaster.Toaster;

public class QuickRegiestActivity extends MpaasBaseFragmentActivity implements View .OnClickListener {
    private RelativeLayout rl_quick_regiest;
    private ImageView iv_quick_regiest_back;
    private TextView tv_quick_regiest_account;
    /**
     * The password is held as a TextView; only setText, setTypeface and CommonUtils.getEditText
     * are used on it here.
     */
    private TextView et_quick_regiest_pwd;
    private TextView tv_quick_regiest_start;

    @Override
    public View getInflater() {
        return getLayoutView("activity_quick_regiest");
    }

    @Override
    public void initData() {
        // Requests a generated account; the answer arrives as QUICK_REGIEST_SUCCESS or
        // QUICK_REGIEST_FAIL in the observer set up in startObserver.
        mViewModle.startQuickRegiest();
    }

    @Override
    public void initView() {
        rl_quick_regiest = (RelativeLayout) findViewById("rl_quick_regiest");
        iv_quick_regiest_back = (ImageView) findViewById("iv_quick_regiest_back");
        tv_quick_regiest_account = (TextView) findViewById("tv_quick_regiest_account");
        et_quick_regiest_pwd = (TextView) findViewById("et_quick_regiest_pwd");
        tv_quick_regiest_start = (TextView) findViewById("tv_quick_regiest_start");

        et_quick_regiest_pwd.setTypeface(Typeface.DEFAULT);
        iv_quick_regiest_back.setOnClickListener(this);
        tv_quick_regiest_start.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == iv_quick_regiest_back) finish();
        else if (v == tv_quick_regiest_start) {
            String account = CommonUtils.getEditText(tv_quick_regiest_account);
            String pwd = CommonUtils.getEditText(et_quick_regiest_pwd);
            String tip = "";
            // Only the first failing check sets tip: emptiness first, then lengths. Bounds are
            // inclusive, 4..15 characters for the account and 6..15 for the password. For example,
            // account "abc" with any non-empty password gives the account-length message.
            if (TextUtils.isEmpty(account)) tip = "Please enter the account";
            else if (TextUtils.isEmpty(pwd)) tip = "Please enter the password";
            else if (account.length() < 4 || account.length() > 15) tip = "Account length must be 4~15";
            else if (pwd.length() < 6 || pwd.length() > 15) tip = "Password length must be 6~15";

            if (tip.length() > 0) {
                Toaster.show(tip);
            } else {
                // Logs in with type 1 and the shown credentials, passing the three trailing empty
                // strings as they are; the result arrives later as LOGIN_SUCCESS or LOGIN_FAIL.
                mViewModle.startLogin(1, account, pwd, "", "", "");
                // The screenshot is taken right after the login request, whatever its result,
                // while the fields still show the account and password.
                Bitmap screenBitmap = viewConversionBitmap(rl_quick_regiest);
                // The title is made distinct by appending the current time in milliseconds.
                String insertedUrl = MediaStore.Images.Media.insertImage(getContentResolver(), screenBitmap,
                        "screenShot" + System.currentTimeMillis(), "screenShot");
                // insertImage returns null when saving fails
                Uri uri = insertedUrl != null ? Uri.parse(insertedUrl) : null;
                if (uri != null)
                    Toaster.showLong("Successfully saved to album library");
            }
        }
    }

    @Override
    public void startObserver() {
        super.startObserver();

        mViewModle.getMutableLiveData().observe(this, new Observer<LiveDataBean>() {
            @Override
            public void onChanged(LiveDataBean liveDataBean) {
                // Each event is picked by its tag string; tags not listed here are ignored.
                switch (liveDataBean.getTag()) {
                    case "QUICK_REGIEST_SUCCESS":
                        QuickRegiestBean bean = (QuickRegiestBean) liveDataBean.getData();
                        if (bean != null) {
                            tv_quick_regiest_account.setText(bean.getAccount());
                            et_quick_regiest_pwd.setText(bean.getPassword());
                            break;
                        }
                        // no data is treated as a failed quick registration
                    case "QUICK_REGIEST_FAIL":
                        Toaster.show("Quick registration failed");
                        finish();
                        break;

                    case "LOGIN_SUCCESS": // 登录成功
                        UserBean userBean = (UserBean) liveDataBean.getData();
                        // If the returned user has no token, the token already held by UserUtils
                        // is copied in first, so the saved user keeps that token.
                        if (userBean != null && TextUtils.isEmpty(userBean.getToken())) {
                            if (!TextUtils.isEmpty(UserUtils.getInstance().getUserToken())) {
                                userBean.setToken(UserUtils.getInstance().getUserToken());
                            }
                        }
                        UserUtils.getInstance().saveUserInfo(userBean);
                        // Stores the values currently in the two fields as the tourist account.
                        UserUtils.getInstance().saveTouristAccount(CommonUtils.getEditText(tv_quick_regiest_account), CommonUtils.getEditText(et_quick_regiest_pwd));
                        // Uid and token are read back from UserUtils after saving, not taken from
                        // userBean directly.
                        CallbackManager.getInstance().userLoginSuccessBack(UserUtils.getInstance().getUserUid(), UserUtils.getInstance().getUserToken());
                        setResult(RESULT_OK);
                        finish();
                        break;
                    case "LOGIN_FAIL":
                        // For a failed login the data is the message string; the screen stays open
                        // so the user can try again.
                        Toaster.show((String) liveDataBean.getData());
                        break;
                }
            }
        });
    }

    /**
     * 将一个View的视图转换为Bitmap
     *
     * @param view 要被转换的View
     */
    public Bitmap viewConversionBitmap(View view) {
        Bitmap bitmap = null;
        // 启用DrawingCache并创建位图
        view.setDrawingCacheEnabled(true);
        view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        Bitmap drawingCache = view.getDrawingCache();
        // A null or recycled cache leaves bitmap null, and that null is returned to the caller.
        if (drawingCache != null && !drawingCache.isRecycled()) {
            // createBitmap is used to get a bitmap apart from the drawing cache, which is
            // destroyed just below.
            bitmap = Bitmap.createBitmap(drawingCache);
        }

        // 销毁DrawingCahce,下次需要的时候在构建
        view.destroyDrawingCache();
        // Puts the view back to not using a drawing cache.
        view.setDrawingCacheEnabled(false);

        return bitmap;
    }
}
