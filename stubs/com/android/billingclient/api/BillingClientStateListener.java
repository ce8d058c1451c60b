package com.android.billingclient.api;

/**
 * Stand-in for the Google Play Billing Library (a billing service), with the library's signatures: a listener.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
