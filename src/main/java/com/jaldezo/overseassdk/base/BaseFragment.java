/*
 * Base for SDK fragments. Subclasses supply a layout id and three init hooks; the view is inflated
 * in onCreateView and cached in mView, and onViewCreated then runs initView, initListener and
 * initData in that order. getView is overridden to return the cached view, which name-based
 * findViewById uses. The jump helpers start activities with optional extras and request code, and
 * can finish the host activity.
 */
package com.jaldezo.overseassdk.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.jaldezo.overseassdk.OverseasSdkManager;
import com.jaldezo.overseassdk.utils.CommonUtils;

public abstract class BaseFragment extends Fragment {
    private View mView;
    public final static int PAGE_START = 1;


    /**
     * Listeners are wired after initView so the views they attach to exist, and data is loaded
     * last so listeners are ready when it arrives.
     */
    private void init() {
        initView();
        initListener();
        initData();
    }

    /**
     * Returns through the overridden getView, so it works only after onCreateView has set mView.
     * The name resolves through the stored Application.
     */
    protected <T extends View> T findViewById(String name) {
        return getView().findViewById(CommonUtils.getWidgetRes(OverseasSdkManager.getInstance().getApplication(), name));
    }

    protected abstract void initData();

    protected abstract void initListener();

    protected abstract void initView();

    protected abstract int getLayoutId();

    protected void jump(Class<?> clazz) {
        startActivity(new Intent(getActivity(), clazz));
    }


    protected void jump(Class<?> clazz, int requestCode) {
        startActivityForResult(new Intent(getActivity(), clazz), requestCode);
    }


    protected void jump(Class<?> clazz,Bundle bundle) {
        Intent intent =new Intent(getActivity(), clazz);
        if(bundle!=null){
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    public void jump(Class<?> clazz, Bundle bundle,boolean isFinish) {
        Intent intent = new Intent(getActivity(), clazz);
        if(bundle!=null){
            intent.putExtras(bundle);
        }
        startActivity(intent);
        if (isFinish) {
            // requireActivity throws IllegalStateException if the fragment is no longer attached.
            requireActivity().finish();
        }
    }

    public void jump(Class<?> clazz, Bundle bundle,boolean isFinish,int requestCode) {
        Intent intent =new Intent(getActivity(), clazz);
        if(bundle!=null){
            intent.putExtras(bundle);
        }
        startActivityForResult(intent,requestCode);
        if(isFinish){
            requireActivity().finish();
        }
    }

    /**
     * Returns the cached view instead of the framework's, so lookups always go to the last
     * inflated layout.
     */
    @Override
    public View getView() {
        return mView;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If a previous view is still attached to a parent, it is detached first. A fresh view is
        // inflated on every call regardless.
        if (mView != null) {
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null) {
                parent.removeView(mView);
            }
        }

        // attachToRoot is false because the framework adds the returned view to container itself.
        mView = inflater.inflate(getLayoutId(), container, false);
        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }


}
