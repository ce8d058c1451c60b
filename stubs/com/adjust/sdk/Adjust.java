/*
 * Events are only logged, never sent to Adjust's servers as the real SDK does.
 */
package com.adjust.sdk;

import android.util.Log;

/**
 * Stand-in for the Adjust SDK (ad attribution), whose served build refuses to start here ("Missing signature
 * library"): it logs each event it is given under the tag "Adjust".
 */
public class Adjust {

    public static void trackEvent(AdjustEvent event) {
        Log.i("Adjust", "trackEvent " + event);
    }
}
