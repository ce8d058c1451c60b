/*
 * Holds only the sku, while the real class is built from the product's JSON.
 */
package com.android.billingclient.api;

/**
 * Stand-in for the Google Play Billing Library (a billing service), with the library's signatures: a product.
 */
public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
