/*
 * Covers pay, purchase handling, logout, role upload, reports and Adjust ids against an
 * AccountServer on a free port. Before each test the SDK is started with "key1", a new account is
 * saved as the signed-in user, the pay throttle is reset and the real billing client is set. Tests
 * that need billing to connect install PaidPlay through paidOrder or directly. Results are read
 * from the PayCallBack's heard list, the server's orders, errors, roles and Adjust events, and
 * Robolectric's log and looper.
 */
package com.jaldezo.overseassdk.engine;

import static com.jaldezo.overseassdk.constant.GooglePayFailCode.*;
import static com.jaldezo.overseassdk.http.SdkTestSupport.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.OnDeviceIdsRead;
import com.android.billingclient.api.*;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.facebook.AccessToken;
import com.jaldezo.overseassdk.OverseasSdkManager;
import com.jaldezo.overseassdk.callback.*;
import com.jaldezo.overseassdk.constant.GooglePayFailCode;
import com.jaldezo.overseassdk.engine.apm.ApmEventTypeEnum;
import com.jaldezo.overseassdk.engine.apm.ApmTypeEnum;
import com.jaldezo.overseassdk.engine.user.UserBean;
import com.jaldezo.overseassdk.engine.user.UserUtils;
import com.jaldezo.overseassdk.http.SdkTestSupport;
import com.jaldezo.overseassdk.utils.TimeUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.AccountServer;

/**
 * Pay, purchases, logout, role upload and reports, with the SDK started against the server stand-in and a
 * signed-in user. Billing is the real, unpaid client unless a test hands GooglePayUtils the paid one below;
 * Adjust's device ids come from the shadow below. Both live in this test alone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PaySdkTest.AdjustIds.class)
public class PaySdkTest {

    /** Adjust answers the Adjust id after two empty answers, and never an advertising id. */
    @Implements(value = Adjust.class, isInAndroidSdk = false)
    public static class AdjustIds {
        /**
         * The ask counters are static because the shadow methods are static. Only
         * adjustIdsBecomeHeadersAndEmptyPollingStops resets them.
         */
        static int adidAsks, adIdAsks;
        /**
         * One letter per call, in call order: R for onResume, P for onPause.
         */
        static String lifecycle = "";

        @Implementation
        protected static String getAdid() { return ++adidAsks < 3 ? null : "adid-7"; }

        @Implementation
        protected static void getGoogleAdId(Context context, OnDeviceIdsRead read) {
            adIdAsks++;
            // Every ask is answered with null, so no advertising id ever arrives.
            read.onGoogleAdIdRead(null);
        }

        @Implementation
        protected static void onResume() { lifecycle += "R"; }

        @Implementation
        protected static void onPause() { lifecycle += "P"; }
    }

    /** Paid billing service: connects, lists no products, owns what the test puts in owned. */
    static class PaidPlay extends BillingClient {
        /**
         * queryPurchasesAsync hands over owned itself. consumed records the token of each consume
         * call; the consume listener is never called back.
         */
        final List<Purchase> owned = new ArrayList<>();
        final List<String> consumed = new ArrayList<>();
        /**
         * False until startConnection, so the SDK sees DISCONNECTED before connecting and
         * CONNECTED after.
         */
        boolean ready;

        public int getConnectionState() { return ready ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED; }
        public boolean isReady() { return ready; }
        public void startConnection(BillingClientStateListener l) {
            ready = true;
            l.onBillingSetupFinished(result(0));
        }
        public void queryProductDetailsAsync(QueryProductDetailsParams p, ProductDetailsResponseListener l) {
            // Answering OK with an empty list is what makes the pay step end in
            // FAIL_EMPTY_PRODUCT, with no purchase screen.
            l.onProductDetailsResponse(result(0), new ArrayList<>());
        }
        public void queryPurchasesAsync(QueryPurchasesParams p, PurchasesResponseListener l) { l.onQueryPurchasesResponse(result(0), owned); }
        public void consumeAsync(ConsumeParams p, ConsumeResponseListener l) { consumed.add(p.getPurchaseToken()); }
        // Not called by the SDK:
        public BillingResult isFeatureSupported(String f) { return null; }
        public BillingResult launchBillingFlow(Activity a, BillingFlowParams p) { return null; }
        public BillingResult showAlternativeBillingOnlyInformationDialog(Activity a, AlternativeBillingOnlyInformationDialogListener l) { return null; }
        public BillingResult showExternalOfferInformationDialog(Activity a, ExternalOfferInformationDialogListener l) { return null; }
        public BillingResult showInAppMessages(Activity a, InAppMessageParams p, InAppMessageResponseListener l) { return null; }
        public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) { }
        public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener l) { }
        public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener l) { }
        public void endConnection() { }
        public void getBillingConfigAsync(GetBillingConfigParams p, BillingConfigResponseListener l) { }
        public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener l) { }
        public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener l) { }
        public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams p, PurchaseHistoryResponseListener l) { }
        public void queryPurchaseHistoryAsync(String t, PurchaseHistoryResponseListener l) { }
        public void queryPurchasesAsync(String t, PurchasesResponseListener l) { }
        public void querySkuDetailsAsync(SkuDetailsParams p, SkuDetailsResponseListener l) { }
    }

    AccountServer server;
    AccountServer.Account user;
    PaidPlay play;
    /** What the PayCallBack heard: "paid", "cancel" or the GooglePayFailCode. */
    final List<Object> heard = new ArrayList<>();
    final PayCallBack pay = new PayCallBack() {
        public void paySuccess() { heard.add("paid"); }
        public void payFail(GooglePayFailCode code) { heard.add(code); }
        public void canclePay() { heard.add("cancel"); }
    };

    @Before
    public void startSdk() throws Exception {
        server = AccountServer.start(0);
        // Setting up the signed-in user below lets pay and role upload reach the server as this
        // account.
        assertEquals("success", SdkTestSupport.initSdk(server, "key1"));
        user = server.addAccount("tom", "secret1");
        UserBean bean = new UserBean();
        bean.setUid(user.uid);
        bean.setAccount(user.account);
        bean.setToken(user.token);
        UserUtils.getInstance().saveUserInfo(bean);
        set(TimeUtils.class, "lastPayTime", null, 0L);
        set(GooglePayUtils.class, "mBillingClient", GooglePayUtils.getInstance(), null); // the real client
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The owner is null for a static field.
     */
    static void set(Class<?> type, String field, Object owner, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(owner, value);
    }

    /**
     * Only the response code is set; 0 is OK.
     */
    static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    static Purchase purchase(String order, String token) throws Exception {
        return purchase(order, token, 1);
    }

    /** state 1 is PURCHASED, 4 PENDING. */
    static Purchase purchase(String order, String token, int state) throws Exception {
        return new Purchase("{\"packageName\":\"com.solrenor.aycs.en\",\"productId\":\"gem60\",\"purchaseToken\":\""
                + token + "\",\"obfuscatedProfileId\":\"" + order + "\",\"purchaseState\":" + state + "}", "sig");
    }

    void payGem(String productId) {
        // Each pay uses a new activity that is built but not started.
        OverseasSdkManager.getInstance().startPayStep(Robolectric.buildActivity(Activity.class).get(), 1, 4.99f,
                "s1", productId, "r1", "Ann", "", "", "", "", "", pay);
    }

    /** With the paid client: the pay step's order (no product is listed, so no purchase screen opens). */
    String paidOrder() throws Exception {
        set(GooglePayUtils.class, "mBillingClient", GooglePayUtils.getInstance(), play = new PaidPlay());
        payGem("gem60");
        await(() -> !heard.isEmpty());
        assertEquals(FAIL_EMPTY_PRODUCT, heard.remove(0));
        // The pay above has already created the server order before the empty product list stopped
        // it.
        return server.orders.keySet().iterator().next();
    }

    @Test
    public void payEndsUnpaidAndOrderIsOnServer() throws Exception {
        payGem("gem60");
        // The second call gets no callback; heard holds a single entry and the server a single
        // order.
        payGem("gem60"); // within 3 s: refused before any order
        await(() -> !heard.isEmpty());
        assertEquals(List.of(FAIL_CONNECT_ERROR), heard);
        AccountServer.Order order = server.orders.get("SO100001");
        // The real, unpaid client cannot connect, so the first order stays unverified.
        assertEquals(List.of(1, "gem60", user.uid, false), List.of(server.orders.size(), order.product_id, order.uid, order.verified));
    }

    @Test
    public void refusedOrderAndEmptyIdsFailWithReports() throws Exception {
        // An empty product id makes order creation fail, which is both reported to the pay
        // callback and sent to the server as an error.
        payGem("");
        await(() -> heard.size() == 1 && server.errors.size() == 1);
        assertEquals(FAIL_CREATE_FAIL, heard.get(0));
        assertEquals("The product id is empty", FAIL_CREATE_FAIL.getErrorMsg());
        // An empty order id is refused before billing with FAIL_EMPTY_PARAMETER, and its report to
        // the server carries code "12".
        GooglePayUtils.getInstance().startBuy(null, "gem60", "", pay);
        await(() -> server.errors.size() == 2);
        assertEquals(FAIL_EMPTY_PARAMETER, heard.get(1));
        assertEquals("12", server.errors.get(1).get("code"));
    }

    @Test
    public void paidPurchaseIsVerifiedThenConsumed() throws Exception {
        String order = paidOrder();
        // State 4 is PENDING: the callback stays silent.
        GooglePayUtils.getInstance().onPurchasesUpdated(result(0), List.of(purchase(order, "tok1", 4)));
        assertEquals(List.of(), heard); // pending: not paid yet
        // The unknown order "SO999" is not consumed and ends in "The order does not exist". The
        // matching order yields one "paid", two Bundle log entries and the consumption of tok1.
        GooglePayUtils.getInstance().onPurchasesUpdated(result(0), List.of(purchase("SO999", "bad"), purchase(order, "tok1")));
        assertEquals(List.of("paid"), heard);
        assertEquals(2, ShadowLog.getLogsForTag("Bundle").size()); // PURCHASE and FACEBOOK_PURCHASE
        await(() -> play.consumed.contains("tok1") && ShadowLog.getLogsForTag("GooglePayUtils").stream()
                .anyMatch(log -> log.msg.endsWith("The order does not exist")));
        assertEquals(List.of("tok1"), play.consumed);
    }

    @Test
    public void payWhileBillingStillConnectsFailsToConnect() throws Exception {
        set(GooglePayUtils.class, "mBillingClient", GooglePayUtils.getInstance(), play = new PaidPlay() {
            public int getConnectionState() { return ConnectionState.CONNECTING; }
            public void startConnection(BillingClientStateListener l) { l.onBillingSetupFinished(result(BillingResponseCode.DEVELOPER_ERROR)); }
            public void queryProductDetailsAsync(QueryProductDetailsParams p, ProductDetailsResponseListener l) {
                l.onProductDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), new ArrayList<>());
            }
        });
        payGem("gem60");
        await(() -> !heard.isEmpty());
        assertEquals(List.of(FAIL_CONNECT_ERROR), heard);
    }

    @Test
    public void otherResultsCancelOrMapToFailCodes() throws Exception {
        // paidOrder leaves PaidPlay installed, so these results reach a connected client.
        paidOrder();
        for (int code : new int[] {BillingResponseCode.USER_CANCELED, BillingResponseCode.ITEM_ALREADY_OWNED,
                BillingResponseCode.ERROR, BillingResponseCode.NETWORK_ERROR}) {
            GooglePayUtils.getInstance().onPurchasesUpdated(result(code), null);
        }
        // USER_CANCELED becomes a cancel, ITEM_ALREADY_OWNED and ERROR keep their own codes, and
        // NETWORK_ERROR becomes FAIL_UNKNOWN_ERROR.
        assertEquals(List.of("cancel", ITEM_ALREADY_OWNED, ERROR, FAIL_UNKNOWN_ERROR), heard);
        await(() -> server.errors.size() == 1);
        // The server report awaited is the one for ITEM_ALREADY_OWNED.
        assertEquals("ITEM_ALREADY_OWNED", server.errors.get(0).get("code"));
    }

    @Test
    public void resumeVerifiesOwnedPurchasesAfterDelay() throws Exception {
        String order = paidOrder();
        play.owned.add(purchase(order, "tok3"));
        OverseasSdkManager.getInstance().googlePayOnResume(Robolectric.buildActivity(Activity.class).get());
        // After 1400 ms of looper time the check of owned purchases has not run yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        // The real sleep gives any started background work time to finish, so the false below
        // means nothing was verified, not that it was still running.
        Thread.sleep(300);
        assertFalse(server.orders.get(order).verified);
        // At 1500 ms in all the check runs: the owned purchase is verified, its token is stored on
        // the order, and it is consumed. The delay therefore lies between 1400 and 1500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        await(() -> play.consumed.contains("tok3"));
        assertEquals("tok3", server.orders.get(order).purchase_token);
    }

    @Test
    public void logoutClearsEverythingAndTellsCaller() {
        Activity game = Robolectric.setupActivity(Activity.class);
        OverseasSdkManager.getInstance().showFloat(game);
        ViewGroup content = game.findViewById(android.R.id.content);
        // The float view is the one child added to the content view.
        assertEquals(1, content.getChildCount());
        AccessToken.setCurrentAccessToken(new AccessToken("t", "fb100000000000000", "u1", null, null, null, null, null, null, null));
        List<String> told = new ArrayList<>();
        OverseasSdkManager.getInstance().startLogout(new LogoutCallBack() {
            public void logoutSuccess() { told.add("out"); }
            public void logoutFail() { told.add("fail"); }
        });
        assertEquals(List.of("out"), told);
        assertEquals(0, content.getChildCount());
        assertEquals("", UserUtils.getInstance().getUserToken());
        // Logout removes the float view, empties the user token, expires the Facebook token and
        // calls logoutSuccess exactly once.
        assertTrue(AccessToken.getCurrentAccessToken().isExpired());
    }

    @Test
    public void roleUploadReachesServer() throws Exception {
        List<String> told = new ArrayList<>();
        UploadGameUserInfoCallback callback = new UploadGameUserInfoCallback() {
            public void onSuccess() { told.add("ok"); }
            public void onFail() { told.add("fail"); }
        };
        OverseasSdkManager.getInstance().uploadGameUserInfo("s1", "r1", "Ann", "10", "North", 1, 2, 300, callback);
        await(() -> told.size() == 1);
        Map<String, String> role = server.roles.get(0);
        assertEquals(List.of(user.uid, user.account, "Ann", "300"),
                List.of(role.get("uid"), role.get("account"), role.get("role_name"), role.get("balance")));
        // With no saved user the upload is refused, and the callback hears onFail.
        UserUtils.getInstance().saveUserInfo(null); // no user: the server refuses
        OverseasSdkManager.getInstance().uploadGameUserInfo("s1", "r1", "Ann", "10", "North", 1, 2, 300, callback);
        await(() -> told.size() == 2);
        assertEquals(List.of("ok", "fail"), told);
    }

    @Test
    public void reportsReachTheirBackEnds() throws Exception {
        Map<String, String> params = Map.of("event_token", "ab12");
        OverseasSdkManager sdk = OverseasSdkManager.getInstance();
        sdk.startApmReport(ApmTypeEnum.ADJUST_APM, null, params);
        await(() -> !server.adjustEvents.isEmpty());
        // An Adjust report reaches the server as the JSON of its params.
        assertEquals("{\"event_token\":\"ab12\"}", server.adjustEvents.get(0));
        sdk.startApmReport(ApmTypeEnum.FIREBASE_APM, ApmEventTypeEnum.LOGIN, params);
        sdk.startApmReport(ApmTypeEnum.FACEBOOK_APM, ApmEventTypeEnum.FACEBOOK_LOGIN, params);
        sdk.startApmReport(ApmTypeEnum.FIREBASE_APM, null, params);
        sdk.startApmReport(ApmTypeEnum.FACEBOOK_APM, null, params);
        List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("Bundle");
        // Of the four Firebase and Facebook calls, only two leave a Bundle log entry, and the
        // second entry is Facebook's.
        assertEquals(2, logged.size());
        assertTrue(logged.get(1).msg.startsWith("apmReportingfacebook: Bundle[{event_token=ab12}"));
    }

    @Test
    public void adjustIdsBecomeHeadersAndEmptyPollingStops() throws Exception {
        AdjustIds.adidAsks = AdjustIds.adIdAsks = 0;
        // 150 s of looper time: the Adjust id is asked for 3 times and then no more, since the
        // third answer is not null. The advertising id is asked for 50 times, after which its
        // polling stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(150));
        assertEquals(List.of(3, 50), List.of(AdjustIds.adidAsks, AdjustIds.adIdAsks));
        OverseasSdkManager.getInstance().startApmReport(ApmTypeEnum.ADJUST_APM, null, null);
        await(() -> server.adjustEvents.contains("{}"));
        assertEquals("adid-7", server.lastHeaders.get("adid"));
        // No advertising id ever came, so no gps_adid header is sent.
        assertNull(server.lastHeaders.get("gps_adid"));
        Robolectric.buildActivity(Activity.class).setup().pause();
        // Resuming and then pausing an activity reaches Adjust's onResume and then its onPause, in
        // that order.
        assertTrue(AdjustIds.lifecycle.matches("R+P+"));
    }
}
