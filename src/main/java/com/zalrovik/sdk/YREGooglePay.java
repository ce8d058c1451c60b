/*
 * Handles Google Play in-app purchases. startBilling connects, looks up a single INAPP product,
 * and launches the purchase flow with the order id attached. The result comes back in
 * onPurchasesUpdated, which consumes each purchase and reports its signature and JSON data. One
 * shared instance holds the billing client, the current activity and the current listener, so
 * results always go to the activity and listener from the latest calls.
 */
package com.zalrovik.sdk;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.Collections;
import java.util.List;

/**
 * Google Play 支付：连接、查询商品、以订单号发起购买、消耗，回调购买的签名和数据
 */
public class YREGooglePay implements PurchasesUpdatedListener {
    private static YREGooglePay instance;
    /**
     * Replaced by each getInstance call; launch uses whichever activity was passed last.
     */
    private Activity activity;
    /**
     * Built once with the application context, so the client does not keep the first activity
     * alive.
     */
    private final BillingClient billingClient;
    /**
     * Overwritten by every startBilling. Results still pending from an earlier purchase reach the
     * newest listener.
     */
    private GPPurchasesListener listener;

    public interface GPPurchasesListener {
        void onSuccess(String sign, String psData);

        void onFailed(String msg);

        void onCancel();
    }

    /**
     * activity is used only for its application context here; the activity field is set by
     * getInstance.
     */
    private YREGooglePay(Activity activity) {
        billingClient = BillingClient.newBuilder(activity.getApplicationContext())
                .setListener(this)
                .enablePendingPurchases()
                .build();
    }

    public static YREGooglePay getInstance(Activity activity) {
        if (instance == null) {
            instance = new YREGooglePay(activity);
        }
        instance.activity = activity;
        return instance;
    }

    public void startBilling(String productId, String orderId, GPPurchasesListener listener) {
        this.listener = listener;
        // A connection is started on every purchase, and each step below runs only after the one
        // before it reports OK.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    listener.onFailed(result.getDebugMessage());
                    return;
                }
                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                        .setSkusList(Collections.singletonList(productId))
                        .setType(BillingClient.SkuType.INAPP)
                        .build();
                billingClient.querySkuDetailsAsync(params, (skuResult, skuDetails) -> {
                    if (skuResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                            || skuDetails == null || skuDetails.isEmpty()) {
                        listener.onFailed("product " + productId + " unavailable: " + skuResult.getDebugMessage());
                        return;
                    }
                    // Only one product id was queried, so the first detail is the one to buy.
                    launch(skuDetails.get(0), orderId);
                });
            }

            // A disconnect is not retried here; the next startBilling connects again.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void launch(SkuDetails skuDetails, String orderId) {
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .setObfuscatedAccountId(orderId)
                .build();
        // A result of OK only means the purchase screen opened; the outcome arrives later in
        // onPurchasesUpdated.
        BillingResult result = billingClient.launchBillingFlow(activity, params);
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            listener.onFailed(result.getDebugMessage());
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        int code = result.getResponseCode();
        // A user cancel gets its own callback and does not count as a failure.
        if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            listener.onCancel();
        } else if (code != BillingClient.BillingResponseCode.OK || purchases == null) {
            listener.onFailed(result.getDebugMessage());
        } else {
            // Each purchase is consumed, so the listener may be called once per purchase. Success
            // is reported only after the consume succeeds, and a consumed product can be bought
            // again.
            for (Purchase purchase : purchases) {
                ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                billingClient.consumeAsync(params, (consumeResult, token) -> {
                    if (consumeResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        listener.onSuccess(purchase.getSignature(), purchase.getOriginalJson());
                    } else {
                        listener.onFailed(consumeResult.getDebugMessage());
                    }
                });
            }
        }
    }
}
