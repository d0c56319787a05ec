/*
 * Steps through the register screen's input checks one rule at a time, then registers a new
 * account. Each attempt is typed and submitted in order. Local checks toast at once, while the
 * duplicate-account answer comes back from the server asynchronously. The final part confirms that
 * the new account exists on the server, that its uid and token reached the login callback and the
 * stored user, and that the screen finishes with RESULT_OK.
 */
package com.jaldezo.overseassdk.module.regiest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.jaldezo.overseassdk.engine.user.UserUtils;
import com.jaldezo.overseassdk.module.ScreenTest;
import com.jaldezo.overseassdk.module.login.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import stubserver.AccountServer.Account;

public class RegiestActivityTest extends ScreenTest {

    @Test
    public void checksInOrderThenRegistersAndLogsIn() throws Exception {
        server.addAccount("taken1", "secret1");
        LoginActivity login = openLogin();
        click(login, "cb_agreement");
        click(login, "tv_goto_regiest");
        IntentForResult opened = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(8848, opened.requestCode);
        RegiestActivity r = open(RegiestActivity.class, opened.intent);
        assertEquals("REGISTER", text(r, "tv_regiest_title"));
        // Each row holds the account, password, confirmation and expected toast, and exactly one
        // rule fails per row. For example, "abc" with two matching 7-character passwords trips
        // only the 4~15 account-length rule. The last row passes every local check, so it has no
        // immediate toast.
        String[][] steps = {{"", "", "", "The account can’t be empty"}, {"abcd", "", "", "The password can’t be empty"},
                {"abcd", "secret1", "", "Please confirm the password"},
                {"abc", "secret1", "secret1", "The account length must be within 4~15 characters"},
                {"abcd", "12345", "12345", "The password length must be within 6~15 characters"},
                {"abcd", "secret1", "secret2", "The passwords you typed do not match"},
                {"taken1", "secret1", "secret1", null}};
        for (String[] s : steps) {
            type(r, "et_regiest_account", s[0], "et_regiest_pwd", s[1], "et_regiest_pwd_confirm", s[2]);
            click(r, "tv_regiest_start");
            if (s[3] != null) assertEquals(s[3], toast());
        }
        // "taken1" was added to the server above, so the refusal arrives asynchronously and is
        // awaited.
        awaitToast("The account already exists");
        // Only the account changes; both password fields still hold "secret1" from the last row.
        type(r, "et_regiest_account", "newuser1");
        click(r, "tv_regiest_start");
        await(r::isFinishing);
        assertEquals("registered successful", toast());
        Account acc = server.findAccount("newuser1");
        assertEquals(acc.uid + " " + acc.token, heard.get(0));
        assertEquals(acc.uid, UserUtils.getInstance().getUserUid());
        assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
    }
}
