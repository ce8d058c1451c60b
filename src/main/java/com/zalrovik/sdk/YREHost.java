/*
 * SDK constants. Every server address is HOST plus a path, so changing HOST moves every endpoint,
 * and CDN is the same host.
 */
package com.zalrovik.sdk;

import com.obravex.drongo.BuildConfig;

import java.util.Locale;

/**
 * SDK 常量与服务器地址（都在 HOST 之下）
 */
public class YREHost {
    /**
     * The build flavor in upper case; Locale.ROOT keeps the result the same in any device
     * language. For example, a flavor of fzhfen gives FZHFEN.
     */
    public static final String GC = BuildConfig.FLAVOR.toUpperCase(Locale.ROOT);
    public static final String LANG = "en";
    public static final String HOST = "http://127.0.0.1:8686/";
    public static final String CDN = HOST;
    public static final String YF_INIT = HOST + "sdk/init";
    public static final String YF_LOGIN = HOST + "sdk/login";
    public static final String YF_PAY = HOST + "sdk/pay";
    public static final String YF_PAY_CREATE_ORDER = HOST + "sdk/order";
    public static final String YF_CALLBACK = HOST + "sdk/callback";
    public static final String KF_URL = HOST + "sdk/kf";
    public static final String COMMUNITY_URL = HOST + "sdk/community";
    public static final String AIHELP_URL = HOST + "sdk/aihelp";
}
