/*
 * Runs in-app purchases through a Google Play Billing client held by one shared instance. startBuy
 * checks its input, makes sure the client exists and is connected through checkConnect, queries
 * the product's details and launches the purchase screen with the SDK order number stored in the
 * purchase. The billing library then calls onPurchasesUpdated, which reports the outcome to the
 * stored PayCallBack and passes each completed purchase to the server through handlePurchase. The
 * purchase is consumed only after the server confirms it. googlePayOnResume repeats the server
 * step for purchases still owned, so one whose verification failed earlier is retried.
 */
package com.jaldezo.overseassdk.engine;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.common.util.CollectionUtils;
import com.jaldezo.overseassdk.callback.GoogleConnectCallback;
import com.jaldezo.overseassdk.callback.PayCallBack;
import com.jaldezo.overseassdk.callback.SdkInitCallback;
import com.jaldezo.overseassdk.constant.GooglePayFailCode;
import com.jaldezo.overseassdk.engine.user.VerifyPurchaseBean;
import com.jaldezo.overseassdk.http.HttpManager;
import com.jaldezo.overseassdk.http.basebean.BaseResultBean;
import com.jaldezo.overseassdk.http.callback.JsonCallBack;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * initGooglePay registers this instance as the client's purchase listener, so every purchase
 * result arrives at onPurchasesUpdated.
 */
public class GooglePayUtils implements PurchasesUpdatedListener{

    private static volatile GooglePayUtils instance;
    /**
     * Created lazily by initGooglePay and then reused. Every billing call goes through it, so
     * initGooglePay or checkConnect must run before any query.
     */
    private BillingClient mBillingClient;
    /**
     * Holds the listener from the most recent startBuy that passed a non-null one.
     * onPurchasesUpdated reports to it, so a purchase result goes to whoever called last.
     */
    private PayCallBack payCallBack;

    private GooglePayUtils() {

    }

    public static GooglePayUtils getInstance() {

        if (instance == null) {
            synchronized (GooglePayUtils.class) {
                if (instance == null) {
                    instance = new GooglePayUtils();
                }
            }
        }
        return instance;
    }

    /**
     * After a successful connection, waits 1500 ms and then sends every owned, purchased item to
     * the server again. new Handler() binds to the Looper of the thread that runs success, so that
     * thread must have one. A failed connection is ignored.
     */
    public void googlePayOnResume(Context context) {
        checkConnect(context, new GoogleConnectCallback() {
            @Override
            public void success() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        supplementaryOder();
                    }
                }, 1500);
            }

            @Override
            public void fail() {
            }
        });

    }
    /**
     * Builds a client with this instance as its purchase listener and pending purchases enabled;
     * the client is not connected yet. Calling this again replaces the field without ending the
     * earlier client.
     */
    public void initGooglePay(Context context) {
        GooglePayUtils.getInstance().mBillingClient = BillingClient.newBuilder(context)
                .setListener(this).enablePendingPurchases()
                .build();

    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                if (list == null) {
                    return;
                }
                // A pending purchase is not paid yet: success is told when Play sends it again as
                // PURCHASED.
                boolean paid = false;
                for (Purchase purchase : list) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        paid = true;
                        handlePurchase(purchase);
                    }
                }
                if (paid && payCallBack != null)
                    payCallBack.paySuccess();
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                if (payCallBack != null)
                    payCallBack.canclePay();
                break;
            // Any other code, for example ITEM_ALREADY_OWNED, is mapped to a GooglePayFailCode;
            // the mapping may also upload an error report.
            default:
                if (payCallBack != null)
                    payCallBack.payFail(getPayErroResultByCode(billingResult.getResponseCode()));
                break;
        }
    }

    /**
     * Maps a billing response code to the matching constant and never returns null, because
     * unlisted codes give FAIL_UNKNOWN_ERROR. Only some codes also call ErrorUpload. Its code
     * argument is the constant's name, because string concatenation uses the enum's default
     * toString, e.g. "FEATURE_NOT_SUPPORTED".
     */
    private GooglePayFailCode getPayErroResultByCode(int responseCode) {
        GooglePayFailCode payFailCode=null;

        switch (responseCode) {
            // 服务断开连接
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                payFailCode=GooglePayFailCode.SERVICE_DISCONNECTED;
                break;
            // 设备不支持相应的功能
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                payFailCode=GooglePayFailCode.FEATURE_NOT_SUPPORTED;
                ErrorUpload(payFailCode + "", "Device not supported");
                break;
            // 调用结账API后发生超时
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                payFailCode=GooglePayFailCode.SERVICE_TIMEOUT;
                ErrorUpload(payFailCode + "", "Service Timeout");
                break;
            // 该应用程序不可用
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                payFailCode=GooglePayFailCode.SERVICE_UNAVAILABLE;
                ErrorUpload(payFailCode + "", "Service Unavailable");

                break;
            // 用户帐户无法使用该功能
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                payFailCode=GooglePayFailCode.BILLING_UNAVAILABLE;
                ErrorUpload(payFailCode + "", "Settlement error");

                break;
            // 查询列表中的一项或多项无法购买
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                payFailCode=GooglePayFailCode.ITEM_UNAVAILABLE;
                break;
            // 函数参数无效，或者没有正确设置应用程序的功能
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                payFailCode=GooglePayFailCode.DEVELOPER_ERROR;
                break;
            // 谷歌Play结账系统内的致命错误或Google服务中发生未知错误(谷歌故障)
            case BillingClient.BillingResponseCode.ERROR:
                payFailCode=GooglePayFailCode.ERROR;
                break;
            // 用户已拥有要购买的商品
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                payFailCode=GooglePayFailCode.ITEM_ALREADY_OWNED;
                ErrorUpload(payFailCode + "", "Item Already Owned");
                break;
            // 用户未拥有要使用的商品
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                payFailCode=GooglePayFailCode.ITEM_NOT_OWNED;
                ErrorUpload(payFailCode + "", "Google Play Cache Obsolescence");
                break;
            default:
                payFailCode=GooglePayFailCode.FAIL_UNKNOWN_ERROR;
                break;
        }
        return payFailCode;
    }

    private void handlePurchase(Purchase purchase) {

        Log.d("GooglePayUtils","调用核销PurchaseToken");
        String orderId=purchase.getAccountIdentifiers()==null?purchase.getOrderId():purchase.getAccountIdentifiers().getObfuscatedProfileId();
        Log.d("GooglePayUtils","调用核销订单id--"+orderId);

        // Only the first product is sent. A purchase with an empty product list sends "" as
        // productId.
        List<String> products = purchase.getProducts();
        String productId = "";
        if(products.size()!=0){
            productId=products.get(0);

        }
        Log.d("GooglePayUtils","调用核销商品id--"+productId);

        // The purchase is consumed only after the server accepts it. On error it is only logged
        // and stays owned, so supplementaryOder finds it and retries on a later resume.
        HttpManager.getInstance().VerifyPurchase(orderId,purchase.getPurchaseToken(),purchase.getPackageName(), productId, new JsonCallBack<VerifyPurchaseBean>() {
            @Override
            public void onCallBackSuccess(BaseResultBean<VerifyPurchaseBean> s) {
                Log.d("GooglePayUtils","发货成功订单id--"+s.getData().getOrder_number());
                consumePurchase(purchase.getPurchaseToken());
            }

            @Override
            public void onCallBackError(String errorMsg) {
                Log.d("GooglePayUtils","发货失败----"+errorMsg);

            }
        });
    }

    /**
     * Receives the purchase token, because handlePurchase passes getPurchaseToken(). Does nothing
     * when the client is missing or not ready, and the result is only logged. An unconsumed item
     * stays owned and is sent to the server again by the next supplementary query.
     */
    void consumePurchase(String orderId) {

        if (mBillingClient != null && mBillingClient.isReady()) {
            Log.d("GooglePayUtils","开始核销======");
            ConsumeParams params = ConsumeParams.newBuilder()
                    .setPurchaseToken(orderId)
                    .build();
            mBillingClient.consumeAsync(params, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String str) {
                    Log.d("GooglePayUtils","核销订单回调======"+str);

                }
            });
        }
    }



    /**
     * Queries owned one-time products and sends each PURCHASED one through handlePurchase, the
     * same path a fresh purchase takes. mBillingClient must already exist, and checkConnect
     * ensures this for the only caller.
     */
    private void supplementaryOder() {

        mBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult,
                                                         List<Purchase> purchases) {

                        // A non-OK result is dropped, and nothing retries until the next resume.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                            for (Purchase purchase : purchases) {
                                if(Purchase.PurchaseState.PURCHASED==purchase.getPurchaseState()){
                                    Log.d("GooglePayUtils","通知服务端补发货");

                                    handlePurchase(purchase);
                                }

                            }
                        }

                    }
                });
    }

    /**
     * Creates the client if there is none, then starts a connection unless the client is already
     * connected, which calls success at once. A client that is still connecting answers the new
     * startConnection with an error, so fail is called rather than a query on an unready client.
     */
    private void checkConnect(Context context,GoogleConnectCallback googleConnectCallback) {

        if (GooglePayUtils.getInstance().mBillingClient == null) {
            GooglePayUtils.getInstance().initGooglePay(context);
        }
        int connectionState = GooglePayUtils.getInstance().mBillingClient.getConnectionState();
        if (connectionState != BillingClient.ConnectionState.CONNECTED) {
            GooglePayUtils.getInstance().mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NotNull BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (googleConnectCallback != null) {
                            googleConnectCallback.success();
                        }
                    } else {
                        if (googleConnectCallback != null) {
                            googleConnectCallback.fail();
                        }
                    }
                }

                // Nothing reconnects here. The next checkConnect sees that the client is not
                // connected and calls startConnection again.
                @Override
                public void onBillingServiceDisconnected() {

                }
            });
        } else {
            if (googleConnectCallback != null) {
                googleConnectCallback.success();
            }
        }
    }

    /**
     * A null payCallBack keeps the previously stored listener for onPurchasesUpdated, but failures
     * reported directly by this method go only to the argument.
     */
    public void startBuy(Activity activity, String productId, String orderNum, PayCallBack payCallBack) {
        if (payCallBack != null)
            this.payCallBack = payCallBack;
        // Both ids are required: the product id for the details query and the order number to tag
        // the purchase.
        if (TextUtils.isEmpty(productId) || TextUtils.isEmpty(orderNum)) {
            if (payCallBack != null)
                payCallBack.payFail(GooglePayFailCode.FAIL_EMPTY_PARAMETER);
            ErrorUpload("12","The product ID or order number is empty");
            return;
        }
        Log.d("GooglePayUtils","开始支付订单id--"+orderNum);
        Log.d("GooglePayUtils","开始支付商品id--"+productId);

        // checkConnect creates the client if needed, so getINProduct below finds it non-null.
        checkConnect(activity, new GoogleConnectCallback() {
            @Override
            public void success() {

                getINProduct(productId, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(@NotNull BillingResult billingResult, List<ProductDetails> list) {
                        Log.d("GooglePayUtils","list:"+list);
                        if (!CollectionUtils.isEmpty(list)) {//如果集合没空--拉起支付
                            ProductDetails productDetails = list.get(0);
                            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                            // Subscription products need an offer token, taken here from the first
                            // offer. One-time products are built without one. Only the first
                            // returned product is bought.
                            if(BillingClient.ProductType.SUBS.equals(productDetails.getProductType())&&productDetails.getSubscriptionOfferDetails()!=null){
                                productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails).setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken()).build());
                            }else {
                                productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails).build());
                            }
                            // 参数
                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(productDetailsParamsList)
                                    .setObfuscatedAccountId(orderNum)
                                    .setObfuscatedProfileId(orderNum)
                                    .build();

                            GooglePayUtils.getInstance().mBillingClient.launchBillingFlow(activity, billingFlowParams);
                        } else {//如果集合为空--拉起支付失败
                            // A null or empty list with OK means Play returned no product for this
                            // id; another code is the query's own failure.
                            if (payCallBack != null)
                                payCallBack.payFail(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                        ? GooglePayFailCode.FAIL_EMPTY_PRODUCT : getPayErroResultByCode(billingResult.getResponseCode()));
                        }
                    }
                });

            }

            @Override
            public void fail() {
                if (payCallBack != null)
                    payCallBack.payFail(GooglePayFailCode.FAIL_CONNECT_ERROR);

            }
        });
    }

    /**
     * Queries one one-time (INAPP) product by id. When there is no client it returns without ever
     * calling the listener, so the caller hears nothing.
     */
    private void getINProduct(String productId, ProductDetailsResponseListener productDetailsResponseListener) {
        if (mBillingClient == null) {
            return;
        }
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsResponseListener);
    }

    /**
     * Sends an error report to the server and ignores the outcome, because both SdkInitCallback
     * methods are empty.
     */
    private void ErrorUpload(String errorCode, String errorMsg) {
        HttpManager.getInstance().errorUpload(errorCode,errorMsg, new SdkInitCallback() {
            @Override
            public void sdkInitSuccess() {

            }

            @Override
            public void sdkInitFail() {

            }
        });
    }
}
