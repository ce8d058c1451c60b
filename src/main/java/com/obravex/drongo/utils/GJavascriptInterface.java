/*
 * A bridge object that only stores the MainActivity it was built with.
 */
package com.obravex.drongo.utils;

import com.obravex.drongo.MainActivity;

/**
 * The page's "injectedObject" bridge; the page calls none of its methods.
 */
public class GJavascriptInterface {
    private final MainActivity context;

    public GJavascriptInterface(MainActivity context) {
        this.context = context;
    }
}
