package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the Google Play Billing Library (a billing service), with the library's signatures: a listener.
 */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
