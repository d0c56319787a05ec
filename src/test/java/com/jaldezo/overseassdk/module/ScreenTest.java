/*
 * Base class for the SDK screen tests. Before each test, initSdk is pointed at that test's own
 * AccountServer and must report success, and the server is stopped afterwards. Subclasses open
 * screens the way a game does, through startLogin or through the floating ball placed by
 * showFloat. They then move from screen to screen by opening whatever activity the current one
 * started last. Widgets are found by their layout id names through CommonUtils.getWidgetRes.
 * Asynchronous results are polled for while the main looper is idled, and toasts are read from
 * Robolectric's record of the latest one.
 */
package com.jaldezo.overseassdk.module;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.jaldezo.overseassdk.OverseasSdkManager;
import com.jaldezo.overseassdk.callback.UserLoginCallBack;
import com.jaldezo.overseassdk.engine.user.UserBean;
import com.jaldezo.overseassdk.engine.user.UserUtils;
import com.jaldezo.overseassdk.http.SdkTestSupport;
import com.jaldezo.overseassdk.module.account.AccountManagerActivity;
import com.jaldezo.overseassdk.module.login.LoginActivity;
import com.jaldezo.overseassdk.utils.CommonUtils;
import com.jaldezo.overseassdk.utils.GsonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.AccountServer;

/** The SDK screens' tests: an SDK initialised against the account server stand-in alone. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class ScreenTest {
    protected final AccountServer server = AccountServer.start(0);
    protected final Application app = RuntimeEnvironment.getApplication();
    /** What the game's UserLoginCallBack heard. */
    protected final List<String> heard = new ArrayList<>();
    /** The game's activity that the floating ball was shown over. */
    protected Activity game;

    @Before
    public void initSdk() throws Exception {
        assertEquals("success", SdkTestSupport.initSdk(server, "key1"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** startLogin as the game calls it, then the login screen it opens. */
    protected LoginActivity openLogin() {
        // Each outcome is recorded as one string in heard: uid and token joined by a space, or
        // fail, or cancel. Tests can then compare the whole list.
        OverseasSdkManager.getInstance().startLogin(new UserLoginCallBack() {
            public void loginSuccess(String userId, String token) { heard.add(userId + " " + token); }
            public void loginFail() { heard.add("fail"); }
            public void loginCancle() { heard.add("cancel"); }
        });
        // startLogin must launch LoginActivity. Its intent is taken from the application's queue
        // of started activities, and the activity is built through setup, from create to resume.
        return open(LoginActivity.class, shadowOf(app).getNextStartedActivity());
    }

    protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // Fails at once if the intent targets a different screen, instead of building the wrong
        // activity.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The screen that from started last. */
    protected static <T extends Activity> T follow(Activity from, Class<T> cls) {
        return open(cls, shadowOf(from).getNextStartedActivity());
    }

    /** The account centre, opened by the floating ball that showFloat lays over the game's activity. */
    protected AccountManagerActivity openAccountCentre() {
        // A plain Activity plays the game's screen. It is kept in game so tests can later count
        // the views on its content.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        OverseasSdkManager.getInstance().showFloat(game);
        ViewGroup content = game.findViewById(android.R.id.content);
        // The ball is taken to be the last child added to the content view, so nothing else may be
        // added after showFloat.
        content.getChildAt(content.getChildCount() - 1).performClick();
        return follow(game, AccountManagerActivity.class);
    }

    /** Saves the server's account as the logged-in user. */
    protected static AccountServer.Account signIn(AccountServer.Account a) {
        // The account is turned into a UserBean by a JSON round trip, so only fields whose JSON
        // names match UserBean's carry over.
        UserUtils.getInstance().saveUserInfo(GsonUtils.fromJson(GsonUtils.toJson(a), UserBean.class));
        return a;
    }

    @SuppressWarnings("unchecked")
    protected static <T extends View> T v(Activity a, String id) {
        return (T) a.findViewById(CommonUtils.getWidgetRes(a, id));
    }

    protected static String text(Activity a, String id) {
        return ((TextView) v(a, id)).getText().toString();
    }

    protected static void type(Activity a, String... idsAndTexts) {
        // Arguments come in id and text pairs. For example, type(a, "et_account", "abc", "et_pwd",
        // "") sets two fields. An odd count throws on the last id.
        for (int i = 0; i < idsAndTexts.length; i += 2) ((TextView) v(a, idsAndTexts[i])).setText(idsAndTexts[i + 1]);
    }

    protected static void click(Activity a, String id) {
        v(a, id).performClick();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void await(BooleanSupplier done) throws InterruptedException {
        SdkTestSupport.await(done);
    }

    protected static void awaitToast(String text) throws InterruptedException {
        // Polls until the latest toast equals text. Calling equals on text keeps a null toast from
        // throwing.
        await(() -> text.equals(toast()));
    }

    /** What Google's sign-in screen hands back for a signed-in account. */
    protected static Intent googleResult(String id, String email) {
        // Carries a success status and an account with the given id and email under the extras
        // googleSignInStatus and googleSignInAccount. It is handed back as the result of a Google
        // sign-in request.
        return new Intent().putExtra("googleSignInStatus", Status.RESULT_SUCCESS).putExtra("googleSignInAccount",
                GoogleSignInAccount.zaa(id, null, email, null, null, null, null, 0L, id, new HashSet<>()));
    }
}
