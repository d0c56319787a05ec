package com.jaldezo.overseassdk.engine;

import static com.jaldezo.overseassdk.constant.GooglePayFailCode.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.*;
import com.jaldezo.overseassdk.OverseasSdkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Purchases the billing side hands over, handed to a paid billing client that lives in this test alone. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest extends SdkTestBase {

    /** Test-only billing service: connects, lists no products, owns what the test puts in owned. */
    static class PaidPlay extends BillingClient {
        static final List<Purchase> owned = new ArrayList<>();
        static final List<String> consumed = new ArrayList<>();
        private boolean ready;

        public int getConnectionState() { return ready ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED; }
        public boolean isReady() { return ready; }
        public void startConnection(BillingClientStateListener listener) {
            ready = true;
            listener.onBillingSetupFinished(result(0));
        }
        public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
            listener.onProductDetailsResponse(result(0), new ArrayList<>());
        }
        public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
            listener.onQueryPurchasesResponse(result(0), owned);
        }
        public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) { consumed.add(params.getPurchaseToken()); }
        // Not used by the SDK:
        public BillingResult isFeatureSupported(String feature) { return null; }
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) { return null; }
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
        public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener l) { }
        public void queryPurchasesAsync(String type, PurchasesResponseListener l) { }
        public void querySkuDetailsAsync(SkuDetailsParams p, SkuDetailsResponseListener l) { }
    }

    static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    static Purchase purchase(String order, String token) throws Exception {
        return new Purchase("{\"packageName\":\"com.solrenor.aycs.en\",\"productId\":\"gem60\",\"purchaseToken\":\""
                + token + "\",\"obfuscatedProfileId\":\"" + order + "\"}", "sig");
    }

    @Before
    public void paidClient() throws Exception {
        PaidPlay.owned.clear();
        PaidPlay.consumed.clear();
        Field client = GooglePayUtils.class.getDeclaredField("mBillingClient");
        client.setAccessible(true);
        client.set(GooglePayUtils.getInstance(), new PaidPlay());
    }

    /** The order the pay step made; no product is listed here, so the purchase screen never opens. */
    private String order() throws Exception {
        payGem("gem60");
        await(() -> !heard.isEmpty());
        assertEquals(FAIL_EMPTY_PRODUCT, heard.remove(0));
        return server.orders.keySet().iterator().next();
    }

    @Test
    public void paidPurchaseIsVerifiedThenConsumed() throws Exception {
        String order = order();
        GooglePayUtils.getInstance().onPurchasesUpdated(result(0), List.of(purchase("SO999", "bad"), purchase(order, "tok1")));
        assertEquals(List.of("paid"), heard);
        assertEquals(2, ShadowLog.getLogsForTag("Bundle").size()); // PURCHASE and FACEBOOK_PURCHASE
        await(() -> PaidPlay.consumed.contains("tok1") && ShadowLog.getLogsForTag("GooglePayUtils").stream()
                .anyMatch(log -> log.msg.endsWith("The order does not exist")));
        assertTrue(server.orders.get(order).verified);
        assertEquals(List.of("tok1"), PaidPlay.consumed);
    }

    @Test
    public void otherResultsCancelOrMapToFailCodes() throws Exception {
        GooglePayUtils pay = GooglePayUtils.getInstance();
        order();
        pay.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        pay.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED), null);
        pay.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ERROR), null);
        pay.onPurchasesUpdated(result(BillingClient.BillingResponseCode.NETWORK_ERROR), null);
        assertEquals(List.of("cancel", ITEM_ALREADY_OWNED, ERROR, FAIL_UNKNOWN_ERROR), heard);
        await(() -> server.errors.size() == 1);
        assertEquals("ITEM_ALREADY_OWNED", server.errors.get(0).get("code"));
    }

    @Test
    public void resumeVerifiesOwnedPurchasesAfterDelay() throws Exception {
        String order = order();
        PaidPlay.owned.add(purchase(order, "tok3"));
        OverseasSdkManager.getInstance().googlePayOnResume(Robolectric.buildActivity(Activity.class).get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        Thread.sleep(200);
        assertTrue(PaidPlay.consumed.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        await(() -> PaidPlay.consumed.contains("tok3"));
        assertEquals("tok3", server.orders.get(order).purchase_token);
    }
}
