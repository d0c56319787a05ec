/*
 * Checks the update prompt that checkUpdate raises once the stub server advertises version 2.0.0.
 * A helper sets whether the update is forced, waits for the prompt activity to be started from the
 * application, and opens it. The forced prompt hides its cancel button and either toasts or opens
 * the store URL, depending on whether any activity can handle it. The optional prompt closes on
 * cancel.
 */
package com.jaldezo.overseassdk.module.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import com.jaldezo.overseassdk.OverseasSdkManager;
import com.jaldezo.overseassdk.module.ScreenTest;

import org.junit.Test;

public class UpdateActivityTest extends ScreenTest {

    private UpdateActivity prompt(boolean force) throws Exception {
        server.setUpdate("2.0.0", "https://store.example/app", force);
        OverseasSdkManager.getInstance().checkUpdate();
        // The prompt is started asynchronously from the application context, so the test waits
        // until an intent is queued and then opens that intent.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        return open(UpdateActivity.class, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void forcedPromptOpensTheStoreOrToasts() throws Exception {
        UpdateActivity u = prompt(true);
        assertEquals(View.GONE, v(u, "tv_update_cancle").getVisibility());
        click(u, "tv_update_now");
        // Nothing yet resolves a VIEW intent for the store URL, so pressing the button only
        // toasts.
        assertEquals("Check if you have installed the app market, you can go to the app store to download it!", toast());

        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store.example";
        store.activityInfo.name = "store.example.Main";
        // Registering a handler for exactly this ACTION_VIEW intent makes the second press start
        // an activity whose data is the store URL.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://store.example/app")), store);
        click(u, "tv_update_now");
        assertEquals("https://store.example/app", shadowOf(u).getNextStartedActivity().getDataString());
    }

    @Test
    public void optionalPromptCanBeCancelled() throws Exception {
        UpdateActivity u = prompt(false);
        click(u, "tv_update_cancle");
        assertTrue(u.isFinishing());
    }
}
