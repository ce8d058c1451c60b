/*
 * A full-screen WebView with JavaScript and DOM storage on. It loads pageUrl with gc, lang and the
 * package name, then adds one query parameter for each Intent extra. Subclasses change only the
 * address, through pageUrl.
 */
package com.zalrovik.sdk;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * SDK 服务器上的社区页面，带上游戏信息和打开时传入的参数
 */
public class CommunityActivity extends Activity {
    public WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        setContentView(mWebView);
        Uri.Builder page = Uri.parse(pageUrl()).buildUpon()
                .appendQueryParameter("gc", YREHost.GC)
                .appendQueryParameter("lang", YREHost.LANG)
                .appendQueryParameter("pck", getPackageName());
        // For example, AiHelpActivity started with extras uid=77 and vl=5 loads the help URL with
        // gc, lang and pck first, then uid=77 and vl=5.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                page.appendQueryParameter(key, extras.getString(key));
            }
        }
        mWebView.loadUrl(page.build().toString());
    }

    /**
     * AiHelpActivity overrides this; the query building above stays shared.
     */
    protected String pageUrl() {
        return YREHost.COMMUNITY_URL;
    }
}
