/*
 * Tests the account centre reached through the floating ball. Toggling auto-login must update both
 * the saved user and the server's record, the bind and change-password entries must open their
 * screens, and logout must remove the ball from the game's view. The change-password screen is
 * driven through each local check in order, then through a server refusal and a server acceptance.
 */
package com.jaldezo.overseassdk.module.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;

import com.jaldezo.overseassdk.OverseasSdkManager;
import com.jaldezo.overseassdk.engine.user.UserUtils;
import com.jaldezo.overseassdk.module.ScreenTest;
import com.jaldezo.overseassdk.module.bind.BindUserActivity;
import com.jaldezo.overseassdk.module.revise.RevisePwdActivity;

import org.junit.Test;

import stubserver.AccountServer.Account;

public class AccountManagerActivityTest extends ScreenTest {

    @Test
    public void ballOpensCentreWhoseSwitchTogglesAutoLoginAndLogoutHidesBall() throws Exception {
        // signIn saves the server's account as the current user, so the centre shows its state,
        // with auto-login starting unchecked.
        Account acc = signIn(server.addAccount("player1", "secret1"));
        AccountManagerActivity c = openAccountCentre();
        SwitchCompat autoLogin = v(c, "sh_account_autologin");
        assertFalse(autoLogin.isChecked());
        // The switch is marked as pressed before the click, as it would be during a real touch.
        autoLogin.setPressed(true);
        autoLogin.performClick();
        // The wait covers the server round trip. Afterwards both the saved flag and the server's
        // own record (acc) must hold 1.
        await(() -> UserUtils.getInstance().getUserAutoLogin() == 1);
        assertEquals(1, acc.auto_login);
        assertTrue(autoLogin.isChecked());
        // Both screens are followed from c, so each click must start its screen directly from the
        // centre.
        click(c, "tv_account_bind");
        follow(c, BindUserActivity.class);
        click(c, "tv_account_change_pwd");
        follow(c, RevisePwdActivity.class);

        ViewGroup content = game.findViewById(android.R.id.content);
        // The count is taken before logout, so the check shows that exactly one view, the ball, is
        // removed.
        int views = content.getChildCount();
        OverseasSdkManager.getInstance().startLogout(null);
        assertEquals(views - 1, content.getChildCount());
    }

    @Test
    public void changePasswordChecksInOrderThenServer() throws Exception {
        Account acc = signIn(server.addAccount("player1", "secret1"));
        AccountManagerActivity c = openAccountCentre();
        click(c, "tv_account_change_pwd");
        RevisePwdActivity r = follow(c, RevisePwdActivity.class);
        // Each row holds account, old password, new password, confirmation and the expected toast.
        // Each row clears one more check, so the toast shows which check runs first. The last row
        // passes every local check but has a wrong old password.
        String[][] steps = {{"", "", "", "", "The account can’t be empty"}, {"player1", "", "", "", "The old password can’t be empty"},
                {"player1", "secret1", "", "", "The new password can’t be empty"},
                {"player1", "secret1", "newpass1", "newpass2", "Please enter the new password again"},
                {"player1", "wrong11", "newpass1", "newpass1", null}};
        for (String[] s : steps) {
            type(r, "et_revise_account", s[0], "et_revise_old_pwd", s[1], "et_revise_new_pwd", s[2], "et_revise_new_pwd_confirm", s[3]);
            click(r, "tv_revise_start");
            // A null expectation means the request went to the server, and its answer arrives
            // later.
            if (s[4] != null) assertEquals(s[4], toast());
        }
        awaitToast("The old password is incorrect");
        // A refused change keeps the screen open so the user can try again.
        assertFalse(r.isFinishing());
        // Only the old password is retyped; the other fields keep the last row's values.
        type(r, "et_revise_old_pwd", "secret1");
        click(r, "tv_revise_start");
        await(r::isFinishing);
        assertEquals("Modified Successfully", toast());
        // acc is the server's own record, so this shows the new password reached the server.
        assertEquals("newpass1", acc.password);
    }
}
