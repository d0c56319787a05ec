/*
 * Runs MainActivity, the Unity-facing bridge, against the stub account server, starting each test
 * signed in. Setup initialises the SDK, has MainActivity open LoginActivity, fills and submits the
 * form, and waits for the login message sent to UnityPlayer. The tests then check the login JSON
 * and the platform id, that two quick logout requests yield one logout message and remove a view,
 * and that only a well-formed payment becomes an order with a float amount. They also check that
 * extend-data events reach the role and event endpoints and the analytics log, and that the
 * community page opens only for three '#'-separated fields.
 */
package com.solrenor.aycs.en;

import static org.junit.Assert.*;
import static com.jaldezo.overseassdk.http.SdkTestSupport.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.jaldezo.overseassdk.engine.user.UserUtils;
import com.jaldezo.overseassdk.http.SdkTestSupport;
import com.jaldezo.overseassdk.module.login.LoginActivity;
import com.jaldezo.overseassdk.utils.TimeUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubserver.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AccountServer server;
    private AccountServer.Account acc;
    private MainActivity main;

    private View view(android.app.Activity a, String id) {
        // Views are looked up by resource name, since the SDK's ids are resolved at run time from
        // the application package.
        return a.findViewById(app.getResources().getIdentifier(id, "id", app.getPackageName()));
    }

    /**
     * Returns the newest message recorded by UnityPlayer, read below as target, method and JSON
     * payload. It returns an empty three-slot array when nothing was sent, so lastSent()[1] is
     * null instead of throwing.
     */
    private String[] lastSent() {
        List<String[]> s = UnityPlayer.sent;
        return s.isEmpty() ? new String[3] : s.get(s.size() - 1);
    }

    @Before
    public void setUp() throws Exception {
        server = AccountServer.start(0);
        acc = server.addAccount("player1", "secret1");
        assertEquals("success", SdkTestSupport.initSdk(server, "key1"));
        UnityPlayer.sent.clear();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Thread.sleep(300);
        main.login();
        // login() only starts LoginActivity. The test builds that activity from the started intent
        // and drives its form itself.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), open.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, open).setup().get();
        ((EditText) view(login, "et_account")).setText("player1");
        ((EditText) view(login, "et_pwd")).setText("secret1");
        view(login, "cb_agreement").performClick();
        view(login, "tv_login_start").performClick();
        // The login reply is asynchronous, so the test waits until the newest message names
        // OnAndroidLoginSuc.
        await(() -> "OnAndroidLoginSuc".equals(lastSent()[1]));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loginTellsTheGameAndLogoutIsThrottled() throws Exception {
        JSONObject j = new JSONObject(lastSent()[2]);
        assertEquals("(Android_Callback)", lastSent()[0]);
        assertEquals(acc.uid, j.getString("userid"));
        assertEquals(acc.token, j.getString("token"));
        // code and ext are joined so one assertion checks that both are empty strings.
        assertEquals("", j.getString("code") + j.getString("ext"));
        assertEquals("3030", main.getPlatformID());

        ViewGroup content = main.findViewById(android.R.id.content);
        int views = content.getChildCount();
        Thread.sleep(300);
        // logoutAccount runs on a separate thread and changeAccount follows at once. After the
        // main looper is idle, exactly two messages exist, login plus one logout, so the second
        // request adds none.
        Thread game = new Thread(main::logoutAccount); // as Unity calls it, off the main thread
        game.start();
        game.join();
        main.changeAccount();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("OnAndroidLogoutAccount", lastSent()[1]);
        assertEquals(2, UnityPlayer.sent.size());
        assertEquals("", UserUtils.getInstance().getUserToken());
        // Logging out removes exactly one child from the content view.
        assertEquals(views - 1, content.getChildCount());
    }

    @Test
    public void payReachesTheSdkWithTheAmountAsFloat() throws Exception {
        Field f = TimeUtils.class.getDeclaredField("lastPayTime");
        f.setAccessible(true);
        // lastPayTime is static and outlives each test, so it is reset before paying.
        f.setLong(null, 0);
        Thread.sleep(300);
        // Of these three calls, only the 4.99 one may create an order.
        main.pay("{\"amount\":\"abc\",\"productName\":\"gem\"}");
        main.pay("{\"amount\":\"1.5\",\"productId\":\"p\",\"productName\":\"gem\",\"roleId\":\"r1\"}");
        Thread.sleep(300);
        main.pay("{\"amount\":\"4.99\",\"productId\":\"p\",\"productName\":\"gem\",\"roleId\":\"r1\"}");
        await(() -> !server.orders.isEmpty());
        // The extra 200 ms after the first order arrives gives any later order time to show up
        // before the count is checked.
        Thread.sleep(200);
        assertEquals(1, server.orders.size());
        AccountServer.Order o = server.orders.values().iterator().next();
        // A zero delta means the string "4.99" must come through as exactly 4.99f.
        assertEquals(4.99f, o.amount, 0);
        assertEquals("r1", o.role_id);
        assertEquals(acc.uid, o.uid);
    }

    @Test
    public void extendDataSendsTheReportsItsTypeNames() throws Exception {
        // Four valid events of types 2 to 5 are sent, plus text that is not JSON and must be
        // ignored.
        main.submitExtendData("{\"type\":2,\"eventId\":\"1\",\"roleId\":\"r1\",\"serverId\":\"s1\",\"createUnix\":99}");
        main.submitExtendData("{\"type\":3,\"eventId\":\"1\"}");
        main.submitExtendData("{\"type\":4,\"eventId\":\"49\"}");
        main.submitExtendData("{\"type\":4,\"eventId\":\"7\"}");
        main.submitExtendData("{\"type\":5,\"eventId\":\"60\"}");
        main.submitExtendData("not json");
        // The waits and the main-looper idle let every asynchronous request land, so exact lists
        // and counts can be compared.
        await(() -> server.roles.size() >= 4 && server.adjustEvents.size() >= 2);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> types = new ArrayList<>(), tokens = new ArrayList<>(), firebase = new ArrayList<>();
        // Each role entry is reduced to server_id plus role_id, and each event to event_token plus
        // create_unix. Sorting makes the comparison independent of arrival order.
        for (Map<String, String> r : server.roles) types.add(r.get("server_id") + r.get("role_id"));
        for (String e : server.adjustEvents) tokens.add(new JSONObject(e).optString("event_token") + new JSONObject(e).optString("create_unix"));
        // Analytics reports are counted from log lines under the tag "Bundle" that start with
        // "apmReporting:", and exactly three are expected.
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("Bundle")) if (l.msg.startsWith("apmReporting:")) firebase.add(l.msg);
        Collections.sort(types);
        Collections.sort(tokens);
        assertEquals("[creater1, start, upgrade, upgrade]", types.toString());
        assertEquals("[gjmcqs99, yjjp0n0]", tokens.toString());
        assertEquals(3, firebase.size());
    }

    @Test
    public void communityOpensThePageForThreeFields() {
        // Two '#'-separated fields start nothing.
        main.showCommunity("a#b");
        assertNull(shadowOf(main).getNextStartedActivity());
        main.showCommunity("r1#s1#u1");
        Uri page = shadowOf(main).getNextStartedActivity().getData();
        assertTrue(page.toString().startsWith(app.getString(R.string.community_url)));
        // Three fields become the key1, key2 and key3 query parameters of a URL that starts with
        // community_url.
        assertEquals("r1s1u1", page.getQueryParameter("key1") + page.getQueryParameter("key2") + page.getQueryParameter("key3"));
    }
}
