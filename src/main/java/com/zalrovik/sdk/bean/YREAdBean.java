/*
 * Static holders for two ad ids, read through the getters; the private fields start empty.
 */
package com.zalrovik.sdk.bean;

/**
 * 广告ID（未取得时为空）
 */
public class YREAdBean {
    private static String googleAdId = "";
    private static String adid = "";

    public static String getGoogleAdId() {
        return googleAdId;
    }

    public static String getAdid() {
        return adid;
    }
}
