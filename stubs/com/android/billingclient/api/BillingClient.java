/*
 * Every call answers at once on the caller's thread, whereas the real library talks to the Play
 * Store and calls back later; launchBillingFlow even calls the purchases listener before it
 * returns.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Google Play Billing Library (a billing service), with the library's signatures. It connects
 * and knows every product, but a purchase flow answers unpaid (BILLING_UNAVAILABLE: no Google Play account here)
 * unless a test's own call of setTestPurchase has set a purchase for the next flow.
 */
public class BillingClient {
    private static String testPurchaseSignature;
    private final PurchasesUpdatedListener listener;

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * The next purchase flow is paid, signed with this signature.
     */
    public static void setTestPurchase(String signature) {
        testPurchaseSignature = signature;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku));
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String signature = testPurchaseSignature;
        // Cleared before use, so each setTestPurchase pays for just one flow.
        testPurchaseSignature = null;
        if (signature == null) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE,
                    "No Google Play account on this device: not paid"), null);
        } else {
            try {
                JSONObject purchase = new JSONObject()
                        .put("productId", params.getSkuDetails().getSku())
                        .put("obfuscatedAccountId", params.getObfuscatedAccountId())
                        .put("purchaseToken", UUID.randomUUID().toString())
                        .put("purchaseTime", System.currentTimeMillis());
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""),
                        Collections.singletonList(new Purchase(purchase.toString(), signature)));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        consumeListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK, ""), params.getPurchaseToken());
    }
}
