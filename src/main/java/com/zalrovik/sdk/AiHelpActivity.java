/*
 * The same screen as CommunityActivity, with only pageUrl switched to the help address.
 */
package com.zalrovik.sdk;

/**
 * SDK 服务器上的帮助页面（uid、sc、ri、rl、vl）
 */
public class AiHelpActivity extends CommunityActivity {

    @Override
    protected String pageUrl() {
        return YREHost.AIHELP_URL;
    }
}
