/*
 * A single shared reporter that sends events to Adjust, using the token AdjustName holds for the
 * given key.
 */
package com.zalrovik.sdk;

import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

/**
 * 事件上报（Adjust）
 */
public class YREBaseEvent {
    private static YREBaseEvent instance;

    public static YREBaseEvent getInstance() {
        if (instance == null) {
            instance = new YREBaseEvent();
        }
        return instance;
    }

    public void addEvent(String key, String value) {
        AdjustEvent event = new AdjustEvent(AdjustName.getStringKeyMap().get(key));
        // A null or empty value sends the event with no callback parameter; anything else goes
        // along as "value".
        if (!TextUtils.isEmpty(value)) {
            event.addCallbackParameter("value", value);
        }
        Adjust.trackEvent(event);
    }
}
