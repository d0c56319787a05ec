/*
 * Checks that TimeUtils refuses a new payment while an earlier one is still inside its waiting
 * window. The SDK is set up against the stub server with a signed-in user the server does not
 * know, so every order fails and reports FAIL_CREATE_FAIL through the callback. Three purchases
 * are tried. The first reaches the server, the second, made straight after, only toasts, and the
 * third, made after the main looper's clock moves on 3000 ms, reaches the server again.
 */
package com.jaldezo.overseassdk.utils;

import static com.jaldezo.overseassdk.http.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.jaldezo.overseassdk.OverseasSdkManager;
import com.jaldezo.overseassdk.callback.PayCallBack;
import com.jaldezo.overseassdk.constant.GooglePayFailCode;
import com.jaldezo.overseassdk.engine.user.UserBean;
import com.jaldezo.overseassdk.engine.user.UserUtils;
import com.jaldezo.overseassdk.http.SdkTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class TimeUtilsTest {

    private final AccountServer server = AccountServer.start(0);

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void secondPaymentIsRefusedWhileOneIsInProgress() throws Exception {
        Field last = TimeUtils.class.getDeclaredField("lastPayTime");
        last.setAccessible(true);
        last.setLong(null, 0); // the clock restarts with each test, the field does not
        SdkTestSupport.initSdk(server, "key1");
        UserBean stranger = new UserBean(); // signed in here, unknown to the server: orders fail
        stranger.setUid("404");
        stranger.setToken("t");
        UserUtils.getInstance().saveUserInfo(stranger);
        List<GooglePayFailCode> fails = new ArrayList<>();
        PayCallBack callBack = new PayCallBack() {
            public void paySuccess() { }
            public void payFail(GooglePayFailCode code) { fails.add(code); }
            public void canclePay() { }
        };
        // Each run builds a new activity but starts the same purchase with the same callback, so
        // failures accumulate in one list.
        Runnable pay = () -> OverseasSdkManager.getInstance().startPayStep(Robolectric.buildActivity(Activity.class)
                .get(), 1, 0.99f, "s1", "gem_1", "r1", "Hero", "", "", "", "", "", callBack);

        pay.run();
        // The first attempt's failure arrives asynchronously, so the test waits for exactly one
        // entry.
        await(() -> fails.size() == 1);
        assertEquals(GooglePayFailCode.FAIL_CREATE_FAIL, fails.get(0));
        pay.run();
        // The second attempt is stopped before any request, leaving only this toast and a single
        // failure.
        assertEquals("Payment in progress, please wait", ShadowToast.getTextOfLatestToast());
        // Advancing the Robolectric clock by 3000 ms is enough to end the waiting window, so the
        // third attempt produces a second failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        pay.run();
        await(() -> fails.size() == 2);
    }
}
