/*
 * Calls HttpManager against a local AccountServer to show that a request refused by the server and
 * a request that cannot connect both end in onCallBackError with a readable message. Each test
 * instance gets its own server and a successful initSdk with app key key1 before it runs. The
 * server is stopped after the test.
 */
package com.jaldezo.overseassdk.http;

import static com.jaldezo.overseassdk.http.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaldezo.overseassdk.engine.user.ProduceBean;
import com.jaldezo.overseassdk.engine.user.UserBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest {

    /**
     * Port 0 lets the server pick a free port. JUnit builds a new instance for each test, so every
     * test gets a fresh server.
     */
    private final AccountServer server = AccountServer.start(0);
    private final HttpManager http = HttpManager.getInstance();

    @Before
    public void setUp() throws Exception {
        assertEquals("success", SdkTestSupport.initSdk(server, "key1"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void failuresReachOnCallBackError() throws Exception {
        SdkTestSupport.Cb<ProduceBean> order = new SdkTestSupport.Cb<ProduceBean>() {};
        // The server does not know the account nobody, so it refuses the order, and its message
        // reaches the callback unchanged.
        http.creatOrder(1, "nobody", "", 1f, "s1", "gem_1", "r1", "Hero", "", "", "", "", "", order);
        await(() -> order.finished);
        assertEquals("The user does not exist", order.err);

        // Once the server is stopped, the next request fails at the connection instead of getting
        // an answer from the server.
        server.stop();
        SdkTestSupport.Cb<UserBean> login = new SdkTestSupport.Cb<UserBean>() {};
        http.startLogin(1, "alice1", "secret1", "", "", "", login);
        // The test expects onStart to have fired before any waiting begins.
        assertTrue(login.started);
        await(() -> login.finished);
        // A connection failure reaches the callback as the generic Request error text, not as an
        // exception.
        assertEquals("Request error", login.err);
    }
}
