package com.jaldezo.overseassdk.http;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import com.jaldezo.overseassdk.callback.SdkInitCallback;
import com.jaldezo.overseassdk.OverseasSdkManager;
import com.jaldezo.overseassdk.http.basebean.BaseResultBean;
import com.jaldezo.overseassdk.http.callback.JsonCallBack;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.base.Request;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubserver.AccountServer;

/** Shared by the SDK-HTTP tests: start-up against an AccountServer and waiting for answers. */
public class SdkTestSupport {

    /** Records what a call hands to its JsonCallBack. */
    public abstract static class Cb<T> extends JsonCallBack<T> {
        public BaseResultBean<T> ok;
        public String err;
        public boolean started, finished;

        @Override
        public void onStart(Request<BaseResultBean<T>, ? extends Request> request) {
            started = true;
        }

        @Override
        public void onCallBackSuccess(BaseResultBean<T> result) {
            ok = result;
        }

        @Override
        public void onCallBackError(String msg) {
            err = msg;
        }

        @Override
        public void onFinish() {
            finished = true;
        }
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Sets the manifest's server address (as HttpManager reads it) to url. */
    public static void pointAt(Application app, String url) {
        ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (info.metaData == null) info.metaData = new Bundle();
        info.metaData.putString("com.jaldezo.overseassdk.SERVER_URL", url);
    }

    /** initSdk against the server; returns "success" or "fail" as the SdkInitCallback heard. */
    public static String initSdk(AccountServer server, String appKey) throws InterruptedException {
        // The app's own start-up check (HTApplication) must answer first: its refusal clears the activation.
        await(() -> OkGo.getOkHttpClient().dispatcher().runningCallsCount() == 0);
        Application app = RuntimeEnvironment.getApplication();
        pointAt(app, server.url());
        String[] heard = new String[1];
        OverseasSdkManager.getInstance().initSdk(app, "app1", appKey, "apm", new SdkInitCallback() {
            @Override
            public void sdkInitSuccess() {
                heard[0] = "success";
            }

            @Override
            public void sdkInitFail() {
                heard[0] = "fail";
            }
        });
        await(() -> heard[0] != null);
        return heard[0];
    }
}
