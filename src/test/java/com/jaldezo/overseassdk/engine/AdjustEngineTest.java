package com.jaldezo.overseassdk.engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.OnDeviceIdsRead;
import com.jaldezo.overseassdk.OverseasSdkManager;
import com.jaldezo.overseassdk.engine.apm.ApmTypeEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;

/** Adjust's answers as a device would give them: the Adjust id after two empty answers, never an ad id. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdjustEngineTest.AdjustIds.class)
public class AdjustEngineTest extends SdkTestBase {

    @Implements(value = Adjust.class, isInAndroidSdk = false)
    public static class AdjustIds {
        static int adidAsks, adIdAsks;
        static String lifecycle = "";

        @Implementation
        protected static String getAdid() { return ++adidAsks < 3 ? null : "adid-7"; }

        @Implementation
        protected static void getGoogleAdId(Context context, OnDeviceIdsRead read) {
            adIdAsks++;
            read.onGoogleAdIdRead(null);
        }

        @Implementation
        protected static void onResume() { lifecycle += "R"; }

        @Implementation
        protected static void onPause() { lifecycle += "P"; }
    }

    @Test
    public void idsBecomeHeadersAndEmptyPollingStops() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(150));
        assertEquals(3, AdjustIds.adidAsks);
        assertEquals(50, AdjustIds.adIdAsks);
        OverseasSdkManager.getInstance().startApmReport(ApmTypeEnum.ADJUST_APM, null, null);
        await(() -> server.adjustEvents.contains("{}"));
        assertEquals("adid-7", server.lastHeaders.get("adid"));
        assertNull(server.lastHeaders.get("gps_adid"));
        Robolectric.buildActivity(Activity.class).setup().pause();
        assertTrue(AdjustIds.lifecycle.matches("R+P+"));
    }
}
