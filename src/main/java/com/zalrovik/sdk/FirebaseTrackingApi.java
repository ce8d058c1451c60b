/*
 * Static helpers that log fixed Firebase Analytics events. Login, open-login and sign-up send
 * empty parameters; purchase sends product id, name, a numeric value and the currency.
 */
package com.zalrovik.sdk;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Firebase Analytics 事件
 */
public class FirebaseTrackingApi {

    public static void trackLogin(Context context) {
        log(context, "login", new Bundle());
    }

    public static void openLogin(Context context) {
        log(context, "open_login", new Bundle());
    }

    public static void trackRegister(Context context) {
        log(context, "sign_up", new Bundle());
    }

    public static void trackPay(Context context, String productId, String desc, String value, String currency) {
        Bundle params = new Bundle();
        params.putString("item_id", productId);
        params.putString("item_name", desc);
        // value must be decimal text such as "4.99". Null or non-numeric text throws here, before
        // anything is logged.
        params.putDouble("value", Double.parseDouble(value));
        params.putString("currency", currency);
        log(context, "purchase", params);
    }

    private static void log(Context context, String name, Bundle params) {
        FirebaseAnalytics.getInstance(context).logEvent(name, params);
    }
}
