/*
 * Checks that startLogin opens LoginActivity only while the latest SDK start was accepted. A start
 * with an empty key gets "fail": nothing is activated, a toast asks to log in again and no screen
 * starts. A start with "key1" gets "success": the SDK is activated, keeps the server's privacy URL
 * and opens LoginActivity. A later refused start takes the activation back.
 */
package com.jaldezo.overseassdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.jaldezo.overseassdk.engine.user.UserUtils;
import com.jaldezo.overseassdk.http.SdkTestSupport;
import com.jaldezo.overseassdk.module.login.LoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubserver.AccountServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // no start-up of the app's own before the test's
public class OverseasSdkManagerTest {

    /**
     * Port 0 lets the system pick a free port. Each test instance gets its own server, stopped in
     * tearDown.
     */
    private final AccountServer server = AccountServer.start(0);

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void initSdkActivatesOnlyWhenTheServerAccepts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("fail", SdkTestSupport.initSdk(server, ""));
        assertFalse(UserUtils.getInstance().getSdkActivition());
        OverseasSdkManager.getInstance().startLogin(null);
        assertEquals("Please login again to retry", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        assertEquals("success", SdkTestSupport.initSdk(server, "key1"));
        assertTrue(UserUtils.getInstance().getSdkActivition());
        // The privacy URL comes from the accepted start's answer: the server's url followed by
        // "privacy".
        assertEquals(server.url() + "privacy", UserUtils.getInstance().getProvacyPolicyUrl());
        OverseasSdkManager.getInstance().startLogin(null);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A later start that the server refuses takes the activation back.
        assertEquals("fail", SdkTestSupport.initSdk(server, ""));
        // Clearing the toasts keeps the check below from passing on the identical toast shown by
        // the first refusal.
        ShadowToast.reset();
        OverseasSdkManager.getInstance().startLogin(null);
        assertEquals("Please login again to retry", ShadowToast.getTextOfLatestToast());
        // The LoginActivity intent was already taken off the queue above, so null means this call
        // started nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
