/*
 * A static table from event key names to Adjust event tokens, filled once when the class loads.
 * YREBaseEvent turns a key into its token here before reporting.
 */
package com.zalrovik.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Adjust 事件 token
 */
public class AdjustName {
    private static final Map<String, String> KEY_MAP = new HashMap<>();

    static {
        KEY_MAP.put("ADJUST_PAY_KEY", "q7p2xa");
        KEY_MAP.put("ADJUST_LOGIN_KEY", "k3l9dm");
        KEY_MAP.put("ADJUST_cdn_5", "c5n8ru");
        KEY_MAP.put("ADJUST_APP_ACTION", "a1t6we");
        KEY_MAP.put("ADJUST_WEB_VIEW_LIFECYCLE", "w2v4lc");
        KEY_MAP.put("ADJUST_WEB_EVENT", "e9b3wt");
        KEY_MAP.put("ADJUST_register", "r4g7zs");
    }

    /**
     * Returns the shared map itself, so any change a caller makes alters every later lookup.
     */
    public static Map<String, String> getStringKeyMap() {
        return KEY_MAP;
    }
}
