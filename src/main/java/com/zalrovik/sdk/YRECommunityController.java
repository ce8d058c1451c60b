/*
 * Starts CommunityActivity with no extras, so the page gets only gc, lang and pck.
 */
package com.zalrovik.sdk;

import android.app.Activity;
import android.content.Intent;

/**
 * 社区
 */
public class YRECommunityController {

    public void init(Activity activity) {
        activity.startActivity(new Intent(activity, CommunityActivity.class));
    }
}
