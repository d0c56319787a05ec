package com.jaldezo.overseassdk.engine;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.jaldezo.overseassdk.OverseasSdkManager;
import com.jaldezo.overseassdk.callback.PayCallBack;
import com.jaldezo.overseassdk.constant.GooglePayFailCode;
import com.jaldezo.overseassdk.engine.user.UserBean;
import com.jaldezo.overseassdk.engine.user.UserUtils;
import com.jaldezo.overseassdk.http.SdkTestSupport;
import com.jaldezo.overseassdk.utils.TimeUtils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.AccountServer;

/** The SDK started against the server stand-in (ephemeral port) with a signed-in user. */
public abstract class SdkTestBase {
    protected AccountServer server;
    protected AccountServer.Account user;
    /** What the PayCallBack heard: "paid", "cancel" or the GooglePayFailCode. */
    protected final List<Object> heard = new ArrayList<>();
    protected final PayCallBack pay = new PayCallBack() {
        public void paySuccess() { heard.add("paid"); }
        public void payFail(GooglePayFailCode code) { heard.add(code); }
        public void canclePay() { heard.add("cancel"); }
    };

    @Before
    public void startSdk() throws Exception {
        server = AccountServer.start(0);
        Application app = RuntimeEnvironment.getApplication();
        SdkTestSupport.pointAt(app, server.url());
        OverseasSdkManager.getInstance().initSdk(app, "app1", "key1", "apm1", null);
        await(() -> UserUtils.getInstance().getSdkActivition());
        user = server.addAccount("tom", "secret1");
        UserBean bean = new UserBean();
        bean.setUid(user.uid);
        bean.setAccount(user.account);
        bean.setToken(user.token);
        UserUtils.getInstance().saveUserInfo(bean);
        Field last = TimeUtils.class.getDeclaredField("lastPayTime");
        last.setAccessible(true);
        last.setLong(null, 0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    protected void payGem(String productId) {
        OverseasSdkManager.getInstance().startPayStep(Robolectric.buildActivity(Activity.class).get(), 1, 4.99f,
                "s1", productId, "r1", "Ann", "", "", "", "", "", pay);
    }
}
