/*
 * Tests the binding screen opened from the account centre. One test binds Google to a password
 * account, and the other creates a password account for a user who has only Google. The first
 * feeds a Google sign-in result back to the screen and checks the bind state on screen, in the
 * saved user and on the server. The second goes through the registration screen that the binding
 * screen starts, then hands its result back so the binding screen refreshes.
 */
package com.jaldezo.overseassdk.module.bind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.jaldezo.overseassdk.engine.user.UserUtils;
import com.jaldezo.overseassdk.module.ScreenTest;
import com.jaldezo.overseassdk.module.account.AccountManagerActivity;
import com.jaldezo.overseassdk.module.regiest.RegiestActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import stubserver.AccountServer.Account;

public class BindUserActivityTest extends ScreenTest {

    /**
     * Used after signIn, so the centre and the binding screen show that user.
     */
    private BindUserActivity openBinding() {
        AccountManagerActivity centre = openAccountCentre();
        click(centre, "tv_account_bind");
        return follow(centre, BindUserActivity.class);
    }

    @Test
    public void bindsGoogleWithTheSignInResult() throws Exception {
        Account acc = signIn(server.addAccount("player1", "secret1"));
        BindUserActivity b = openBinding();
        // A password account gets the BIND ACCOUNT title, and both providers show as unbound.
        assertEquals("BIND ACCOUNT", text(b, "tv_bind_title"));
        assertEquals("To bind", text(b, "tv_google_bindstate"));
        assertEquals("To bind", text(b, "tv_fb_bindstate"));
        click(b, "rl_bind_user_google");
        IntentForResult signIn = shadowOf(b).getNextStartedActivityForResult();
        // The request's own intent is handed back as if Google's screen had returned OK for
        // account g-7.
        shadowOf(b).receiveResult(signIn.intent, Activity.RESULT_OK, googleResult("g-7", "g7@example.com"));
        awaitToast("Binding succeeded");
        assertEquals("Bound", text(b, "tv_google_bindstate"));
        assertEquals("g-7", UserUtils.getInstance().getUserGoogleId());
        assertEquals("g-7", acc.google_id);
        // After binding, the Google row is no longer selected.
        assertFalse(v(b, "rl_bind_user_google").isSelected());
    }

    @Test
    public void createsAnAccountForAGoogleUserAndRefreshes() throws Exception {
        // An empty account name and a null password make a Google-only account. google_id is set
        // before signIn so the saved user carries it.
        Account acc = server.addAccount("", null);
        acc.google_id = "g-8";
        signIn(acc);
        BindUserActivity b = openBinding();
        // Without an account name, the screen shows ACCOUNT MANAGEMENT and offers account
        // creation.
        assertEquals("ACCOUNT MANAGEMENT", text(b, "tv_bind_title"));
        assertEquals("Bound", text(b, "tv_google_bindstate"));
        click(b, "tv_craet_start");
        IntentForResult opened = shadowOf(b).getNextStartedActivityForResult();
        // The registration screen must be started for a result with request code 8848.
        assertEquals(8848, opened.requestCode);
        RegiestActivity r = open(RegiestActivity.class, opened.intent);
        assertEquals("CREAT ACCOUNT", text(r, "tv_regiest_title"));
        type(r, "et_regiest_account", "player8", "et_regiest_pwd", "secret8", "et_regiest_pwd_confirm", "secret8");
        click(r, "tv_regiest_start");
        await(r::isFinishing);
        assertEquals("Created successfully", toast());
        // The server's existing record got the new name, so registration updated this account
        // rather than adding one.
        assertEquals("player8", acc.account);
        // The registration screen's own result code is passed back. After that, the binding screen
        // shows the new name and makes the has-account block visible.
        shadowOf(b).receiveResult(opened.intent, shadowOf(r).getResultCode(), null);
        assertEquals("player8", text(b, "tv_bind_user_account"));
        assertEquals(View.VISIBLE, v(b, "ll_has_account").getVisibility());
    }
}
