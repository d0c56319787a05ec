/*
 * Drives the quick-registration screen with Robolectric against the stub account server that
 * ScreenTest provides. The first test starts on the login screen, which will not open quick
 * registration until the agreement box is checked. It then gets a generated account whose password
 * matches the server's record and saves the credentials image to a captured media stream. Finally
 * it checks the login callback, the stored tourist credentials, and that the login screen closes
 * on RESULT_OK. The second test shows that a stopped server makes the screen toast and finish by
 * itself.
 */
package com.jaldezo.overseassdk.module.quickregiest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.jaldezo.overseassdk.engine.user.UserUtils;
import com.jaldezo.overseassdk.module.ScreenTest;
import com.jaldezo.overseassdk.module.login.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.ByteArrayOutputStream;

import stubserver.AccountServer.Account;

public class QuickRegiestActivityTest extends ScreenTest {

    @Test
    public void quickAccountLogsInIsKeptAndClosesLogin() throws Exception {
        LoginActivity login = openLogin();
        click(login, "tv_goto_quick_regiest");
        // The first click, made before the checkbox is ticked, only toasts and starts nothing, so
        // getNextStartedActivityForResult below sees the intent from the second click.
        assertEquals("Please read and agree to the user agreement", toast());
        click(login, "cb_agreement");
        click(login, "tv_goto_quick_regiest");
        IntentForResult opened = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(8848, opened.requestCode);
        QuickRegiestActivity q = open(QuickRegiestActivity.class, opened.intent);
        // The account field is filled only after the server answers, so the test waits for it to
        // be non-empty before looking the account up.
        await(() -> text(q, "tv_quick_regiest_account").length() > 0);
        Account acc = server.findAccount(text(q, "tv_quick_regiest_account"));
        assertEquals(acc.password, text(q, "et_quick_regiest_pwd"));

        ByteArrayOutputStream album = new ByteArrayOutputStream();
        // The image is written through the content resolver, and registering this URI captures
        // those bytes so the size check below can see them.
        shadowOf(q.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/images/media/1"), album);
        click(q, "tv_quick_regiest_start");
        assertEquals("Successfully saved to album library", toast());
        assertTrue(album.size() > 0);
        await(q::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(q).getResultCode());
        // The first callback recorded in heard must be the uid and the token joined by one space.
        assertEquals(acc.uid + " " + acc.token, heard.get(0));
        assertEquals(acc.account, UserUtils.getInstance().getTouristAccount());
        assertEquals(acc.password, UserUtils.getInstance().getTouristPwd());
        // The child's result is handed to the login screen by hand, and only then must
        // LoginActivity finish.
        shadowOf(login).receiveResult(opened.intent, Activity.RESULT_OK, null);
        assertTrue(login.isFinishing());
    }

    @Test
    public void serverFailureToastsAndCloses() throws Exception {
        // Stopping the server before the screen opens makes its account request fail.
        server.stop();
        QuickRegiestActivity q = open(QuickRegiestActivity.class, new Intent(app, QuickRegiestActivity.class));
        await(q::isFinishing);
        assertEquals("Quick registration failed", toast());
    }
}
