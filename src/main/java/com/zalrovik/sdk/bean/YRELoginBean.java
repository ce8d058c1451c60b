/*
 * An immutable holder for four login values, set once in the constructor and read back through the
 * getters.
 */
package com.zalrovik.sdk.bean;

public class YRELoginBean {
    private final String uid;
    private final String t;
    private final String scd;
    private final String ck;

    public YRELoginBean(String uid, String t, String scd, String ck) {
        this.uid = uid;
        this.t = t;
        this.scd = scd;
        this.ck = ck;
    }

    public String getUid() {
        return uid;
    }

    public String getT() {
        return t;
    }

    public String getScd() {
        return scd;
    }

    public String getCk() {
        return ck;
    }
}
