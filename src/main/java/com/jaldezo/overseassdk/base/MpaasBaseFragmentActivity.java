/*
 * Template for SDK screens. onCreate sets a transparent, light-mode status bar and installs the
 * subclass's view as content over a translucent dark background. It then builds a LoadingDialog,
 * wraps it in a BaseViewModle, and calls startObserver, initView and initData in that order.
 * Resources go through DisplayUtil, and the back key bypasses the default handling.
 */
package com.jaldezo.overseassdk.base;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.jaldezo.overseassdk.OverseasSdkManager;
import com.jaldezo.overseassdk.constant.ModleControlConstant;
import com.jaldezo.overseassdk.engine.BaseViewModle;
import com.jaldezo.overseassdk.utils.BarUtils;
import com.jaldezo.overseassdk.utils.CommonUtils;
import com.jaldezo.overseassdk.utils.DisplayUtil;
import com.jaldezo.overseassdk.utils.ScreenUtils;
import com.jaldezo.overseassdk.utils.SizeUtils;
import com.jaldezo.overseassdk.view.loadingdialog.view.LoadingDialog;

public abstract class MpaasBaseFragmentActivity extends BaseActivity implements ModleControlConstant {
    public abstract void initView();

    public abstract void initData();

    public abstract View getInflater();


    protected BaseViewModle mViewModle;
    protected Activity activity;
    protected LoadingDialog loadingDialog;

    /**
     * Every resource lookup in this activity passes through DisplayUtil.getResources.
     */
    @Override
    public Resources getResources() {
        return DisplayUtil.getResources(super.getResources());
    }

    /**
     * Empty hook that subclasses override. It runs after mViewModle exists and before initView.
     */
    public void startObserver() {}


    public BaseActivity getActivity() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BarUtils.setStatusBarColor(this, CommonUtils.getColorRes(OverseasSdkManager.getInstance().getApplication(), "transparent"));
        BarUtils.setStatusBarLightMode(this, true);


        activity = this;

        // Content is set only when getInflater returns non-null. Otherwise no content view is set,
        // but the init hooks still run.
        if (getInflater() != null) {
            View view = getInflater();
            // Landscape adds 10dp of top and bottom padding.
            if (ScreenUtils.isLandscape()) {
                view.setPadding(0, SizeUtils.dp2px(10), 0, SizeUtils.dp2px(10));
            }

            // Semi-transparent black ARGB background behind the content.
            view.setBackgroundColor(Color.parseColor("#30000000"));
            setContentView(view);
        }
        loadingDialog=new LoadingDialog(this).setLoadingText("加载中...");
        // The view model is created before startObserver and the hooks, so subclasses can use it
        // and loadingDialog from initView on.
        mViewModle=new BaseViewModle(loadingDialog);
        startObserver();
        initView();
        initData();

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Returning false without calling super skips the Activity's default handling for
                // the back key.
                return false;

        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared on destroy so the field no longer references the destroyed activity.
        activity = null;
    }
}
