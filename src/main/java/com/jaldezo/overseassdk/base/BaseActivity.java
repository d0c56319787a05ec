/*
 * Base for SDK activities. It looks up views and layouts by resource name through CommonUtils
 * against the Application stored by OverseasSdkManager. Its jump helpers start another activity
 * with optional extras, optionally finishing this one. It also hides the soft keyboard on any
 * touch-down that reaches the activity.
 */
package com.jaldezo.overseassdk.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentActivity;

import com.jaldezo.overseassdk.OverseasSdkManager;
import com.jaldezo.overseassdk.utils.CommonUtils;

public abstract class BaseActivity extends FragmentActivity {


    private InputMethodManager mInputMethodManager;

    /**
     * The id is resolved at runtime from the name, so this only works after initSdk has stored the
     * Application.
     */
    protected <T extends View> T findViewById(String name) {
        return findViewById(CommonUtils.getWidgetRes(OverseasSdkManager.getInstance().getApplication(), name));
    }


    /**
     * Inflated with a null parent, so the root element's layout_ attributes are not applied.
     */
    protected View getLayoutView(String layoutName) {
        return LayoutInflater.from(this).inflate(CommonUtils.getLayoutRes(OverseasSdkManager.getInstance().getApplication(), layoutName), null);
    }

    public void jump(Class<? extends Activity> clazz) {
        this.jump(clazz, null, false);
    }


    /**
     * The request-code variant never finishes this activity, so it stays to receive the result.
     */
    public void jump(Class<? extends Activity> clazz, Bundle bundle, int requestCode) {
        Intent intent = new Intent(this, clazz);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        this.startActivityForResult(intent, requestCode);

    }

    public void jump(Class<? extends Activity> clazz, Bundle bundle, boolean isFinish) {
        Intent intent = new Intent(this, clazz);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
        if (isFinish) {
            this.finish();
        }
    }


    public void jump(Class<? extends Activity> clazz, boolean isFinish) {
        this.jump(clazz, null, isFinish);
    }


    /**
     * The InputMethodManager is fetched on the first touch and cached. Only ACTION_DOWN hides the
     * keyboard, and super still handles every event, so normal touch handling is unchanged.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 虚拟软键盘隐藏
        if (mInputMethodManager == null) {
            mInputMethodManager = (InputMethodManager) this.
                    getSystemService(INPUT_METHOD_SERVICE);
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                mInputMethodManager.hideSoftInputFromWindow(
                        getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }


}
