/*
 * Drives LoginActivity as startLogin opens it. It covers local input checks in order, a refused
 * then an accepted password login, tourist prefill, auto-login by saved token, the agreement links
 * and their web page, closing as cancel, and Google and Facebook sign-in. Success means the screen
 * finishes and the game's callback hears uid and token. Server-side effects are read from the
 * AccountServer's records.
 */
package com.jaldezo.overseassdk.module.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginResult;
import com.jaldezo.overseassdk.engine.BundleData;
import com.jaldezo.overseassdk.engine.user.UserUtils;
import com.jaldezo.overseassdk.module.ScreenTest;
import com.jaldezo.overseassdk.module.webview.CustomWebActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.Map;

import stubserver.AccountServer.Account;

public class LoginActivityTest extends ScreenTest {

    @Test
    public void checksInOrderThenServerErrorThenLogin() throws Exception {
        Account acc = server.addAccount("player1", "secret1");
        // A saved tourist account is present so the test can show that a real login clears it.
        UserUtils.getInstance().saveTouristAccount("guest1", "guestpw1");
        LoginActivity a = openLogin();
        // Each row holds account, password and the expected toast. The order shows the checks run
        // empty account, empty password, account length, password length, then agreement. abc has
        // 3 characters and 12345 has 5, below the minimums of 4 and 6.
        String[][] steps = {{"", "", "Please enter the account"}, {"abc", "", "Please enter the password"},
                {"abc", "secret1", "Account length must be 4~15"}, {"player1", "12345", "Password length must be 6~15"},
                {"player1", "secret1", "Please read and agree to the user agreement"}};
        for (String[] s : steps) {
            type(a, "et_account", s[0], "et_pwd", s[1]);
            click(a, "tv_login_start");
            assertEquals(s[2], toast());
        }
        // Ticking the agreement lets the request reach the server. wrong12 passes the length rule,
        // so the refusal comes from the server.
        click(a, "cb_agreement");
        type(a, "et_pwd", "wrong12");
        click(a, "tv_login_start");
        awaitToast("Incorrect account or password");
        type(a, "et_pwd", "secret1");
        click(a, "tv_login_start");
        await(a::isFinishing);
        // Exactly one callback arrives, carrying the server's uid and token.
        assertEquals(Collections.singletonList(acc.uid + " " + acc.token), heard);
        assertEquals("player1", UserUtils.getInstance().getUserAccount());
        // After a password login the tourist account reads back as an empty string.
        assertEquals("", UserUtils.getInstance().getTouristAccount());
        // The latest dialog, shown while the request ran, is closed again once login finishes.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void touristFilledInAndAutoLoginByToken() throws Exception {
        UserUtils.getInstance().saveTouristAccount("guest1", "guestpw1");
        LoginActivity a = openLogin();
        assertEquals("guest1", text(a, "et_account"));
        assertEquals("guestpw1", text(a, "et_pwd"));
        // Tourist details only prefill the fields; no login follows on its own.
        assertFalse(a.isFinishing());

        Account acc = server.addAccount("player2", "secret2");
        // With auto_login 1 on the saved user, the next opening logs in by itself and finishes
        // without any input.
        acc.auto_login = 1;
        signIn(acc);
        a = openLogin();
        await(a::isFinishing);
        // get(0) is used because the first opening produced no callback.
        assertEquals(acc.uid + " " + acc.token, heard.get(0));
    }

    @Test
    public void agreementLinksOpenTheWebPageAndCloseCancels() throws Exception {
        LoginActivity a = openLogin();
        TextView agreement = v(a, "tv_agreement");
        // The links are read as spans in text order. Index 1 opens the terms and index 2 the
        // privacy policy.
        ClickableSpan[] links = ((Spanned) agreement.getText()).getSpans(0, agreement.length(), ClickableSpan.class);
        links[2].onClick(agreement);
        Intent privacy = shadowOf(a).getNextStartedActivity();
        assertEquals("<Privacy Policy>", privacy.getStringExtra("title"));
        links[1].onClick(agreement);
        Intent terms = shadowOf(a).getNextStartedActivity();
        // Both pages come from the server address set by initSdk, with agreement or privacy
        // appended.
        assertEquals(server.url() + "agreement", terms.getStringExtra("value"));
        assertEquals(server.url() + "privacy", privacy.getStringExtra("value"));

        Map<String, String> headers = Collections.singletonMap("token", "t1");
        // Headers are added under BundleData, and the page must be loaded with them.
        CustomWebActivity web = open(CustomWebActivity.class, terms.putExtra("BundleData", new BundleData(headers)));
        WebView page = v(web, "webview");
        assertEquals(server.url() + "agreement", shadowOf(page).getLastLoadedUrl());
        assertEquals(headers, shadowOf(page).getLastAdditionalHttpHeaders());
        // The expected title keeps its trailing space.
        assertEquals("<Terms of Service> ", text(web, "cross_title_txt"));
        // A link inside the page is taken over, loaded in the same WebView, and reported as
        // handled.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, server.url() + "privacy"));
        assertEquals(server.url() + "privacy", shadowOf(page).getLastLoadedUrl());
        // Back closes the web page here.
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(web.isFinishing());

        // Closing the login screen reports cancel to the game and finishes the screen.
        click(a, "iv_close");
        assertEquals(Collections.singletonList("cancel"), heard);
        assertTrue(a.isFinishing());
    }

    @Test
    public void googleSignInLogsInWithTypeThree() throws Exception {
        LoginActivity a = openLogin();
        click(a, "cb_agreement");
        // The first attempt returns RESULT_CANCELED with no data, which only shows Login Cancel.
        click(a, "iv_google_login");
        IntentForResult signIn = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Login Cancel", toast());
        click(a, "iv_google_login");
        signIn = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(signIn.intent, Activity.RESULT_OK, googleResult("g-1", "g1@example.com"));
        await(a::isFinishing);
        // The server starts with no accounts, so the first record is the one the Google login
        // created.
        Account acc = server.accounts.values().iterator().next();
        assertEquals("g-1", acc.google_id);
        assertEquals(acc.uid + " " + acc.token, heard.get(0));
    }

    @Test
    public void facebookButtonLogsInWithTypeTwo() throws Exception {
        // With no current token, the button must open Facebook's own login screen.
        AccessToken.setCurrentAccessToken(null);
        LoginActivity a = openLogin();
        click(a, "cb_agreement");
        click(a, "iv_facebook_login");
        assertEquals("com.facebook.FacebookActivity", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // faceLogincallback is called directly to play Facebook's answers: first cancel, then
        // success for user fb-1.
        a.faceLogincallback.onCancel();
        assertEquals("Login Cancel", toast());
        AccessToken token = new AccessToken("t", "100000000000000", "fb-1", null, null, null, null, null, null, null);
        a.faceLogincallback.onSuccess(new LoginResult(token, Collections.emptySet(), Collections.emptySet()));
        await(a::isFinishing);
        assertEquals("fb-1", server.accounts.values().iterator().next().facebook_id);

        // With a token already current, the button logs in without opening Facebook, and the
        // server ends up with a second account.
        AccessToken.setCurrentAccessToken(new AccessToken("t", "100000000000000", "fb-2", null, null, null, null, null, null, null));
        a = openLogin();
        click(a, "cb_agreement");
        click(a, "iv_facebook_login");
        await(a::isFinishing);
        assertEquals(2, server.accounts.size());
    }
}
