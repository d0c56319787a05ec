/*
 * Covers the launcher flow with Robolectric. HTApplication builds the real MYApplication and
 * starts the logger, the update checker and the SDK. SplashActivity hands over to FirstActivity
 * after three seconds. FirstActivity enters the game, seen as HotUpdateMgr getting an
 * apkVersionManager, only once all four permissions are granted. Otherwise it shows a dialog
 * chosen by which permission is missing, can send the user to the app settings and recheck on
 * return, or finish. A failed install result is reported in a dialog two seconds after the next
 * resume.
 */
package com.solrenor.aycs.en;

import static android.Manifest.permission.READ_MEDIA_AUDIO;
import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static android.Manifest.permission.READ_MEDIA_VIDEO;
import static android.Manifest.permission.READ_PHONE_STATE;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.provider.Settings;

import com.jaldezo.overseassdk.OverseasSdkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import my.alvinex.moyu.update.HotUpdateMgr;
import my.alvinex.moyu.update.UpdateChecker;
import my.alvinex.moyu.util.Logger;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * The result arrays below index permissions in this order: a -1 at index 0 or 1 denies a media
     * permission, and a -1 at index 3 denies phone state.
     */
    private static final String[] PERMS = {READ_MEDIA_IMAGES, READ_MEDIA_AUDIO, READ_MEDIA_VIDEO, READ_PHONE_STATE};
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Fetches the newest alert dialog and asserts its title, so a step fails as soon as a
     * different dialog is showing.
     */
    private static AlertDialog dialog(String title) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(d).getTitle().toString());
        return d;
    }

    @Test
    public void bootMakesTheRealApplicationAndStartsTheSdk() {
        // The running application must be HTApplication, with a real application that shares its
        // base context and an SDK bound to it.
        HTApplication ht = (HTApplication) app;
        assertTrue(ht.realApplication instanceof MYApplication);
        assertSame(ht.getBaseContext(), ht.realApplication.getBaseContext());
        assertEquals(app.getApplicationInfo().sourceDir, UpdateChecker.originalApkPath);
        assertNotNull(UpdateChecker.wbVersionManager);
        assertTrue(Logger.enabled);
        assertSame(app, OverseasSdkManager.getInstance().getApplication());
    }

    @Test
    public void splashOpensFirstActivityAfterThreeSeconds() {
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // At 2900 ms nothing has started; 100 ms more reaches 3000 ms, and FirstActivity starts
        // while the splash finishes.
        ShadowLooper.idleMainLooper(2900, MILLISECONDS);
        assertNull(shadowOf(a).getNextStartedActivity());
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
        assertEquals(FirstActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void grantedPermissionsEnterTheGame() {
        shadowOf(app).grantPermissions(PERMS);
        // Clearing the field first means a non-null value after setup can only come from
        // FirstActivity entering the game.
        HotUpdateMgr.getInstance().apkVersionManager = null;
        Robolectric.buildActivity(FirstActivity.class).setup();
        assertNotNull(HotUpdateMgr.getInstance().apkVersionManager);
    }

    @Test
    public void deniedPermissionsSendTheUserToSettingsAndRecheck() {
        FirstActivity a = Robolectric.buildActivity(FirstActivity.class).setup().get();
        ShadowActivity sa = shadowOf(a);
        // Without granted permissions, setup immediately starts an activity for result with
        // request code 321.
        assertEquals(321, sa.getNextStartedActivityForResult().requestCode);
        // A denied media permission (index 1) gives the store dialog, while a denied phone-state
        // permission (index 3) gives the device-stats dialog.
        a.onRequestPermissionsResult(321, PERMS, new int[]{0, -1, 0, 0});
        dialog("Store access unavailable");
        a.onRequestPermissionsResult(321, PERMS, new int[]{0, 0, 0, -1});
        // The positive button opens the application-details settings screen for result with
        // request code 123.
        dialog("Unable to access Device Stats").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult settings = sa.getNextStartedActivityForResult();
        assertEquals(123, settings.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());

        // Returning from settings rechecks the permissions. With only the media permissions
        // granted, the device-stats dialog is shown again. Once phone state is also granted, the
        // dialog is dismissed and the game is entered.
        shadowOf(app).grantPermissions(READ_MEDIA_IMAGES, READ_MEDIA_AUDIO, READ_MEDIA_VIDEO);
        sa.receiveResult(settings.intent, 0, null);
        AlertDialog d = dialog("Unable to access Device Stats");
        shadowOf(app).grantPermissions(READ_PHONE_STATE);
        HotUpdateMgr.getInstance().apkVersionManager = null;
        sa.receiveResult(settings.intent, 0, null);
        assertFalse(d.isShowing());
        assertNotNull(HotUpdateMgr.getInstance().apkVersionManager);

        a.onRequestPermissionsResult(321, PERMS, new int[]{-1, 0, 0, 0});
        // The negative button on the store dialog finishes FirstActivity after the looper runs.
        dialog("Store access unavailable").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
    }

    @Test
    public void failedInstallIsShownTwoSecondsAfterTheNextResume() {
        ActivityController<FirstActivity> c = Robolectric.buildActivity(FirstActivity.class).setup();
        // A result for request code 101 with result code 0 counts as a failed install, and the
        // dialog appears only after a pause and resume plus 2000 ms.
        c.get().onActivityResult(101, 0, null);
        c.pause().resume();
        ShadowLooper.idleMainLooper(1900, MILLISECONDS);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
        dialog("Update error");
    }
}
