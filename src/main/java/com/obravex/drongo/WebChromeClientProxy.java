/*
 * Sends the page's console messages to the log, with source and line, only when built with isDebug
 * true.
 */
package com.obravex.drongo;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

public class WebChromeClientProxy extends WebChromeClient {
    private final boolean isDebug;

    public WebChromeClientProxy(boolean isDebug) {
        this.isDebug = isDebug;
    }

    /**
     * 调试时把网页的console输出到日志
     */
    @Override
    public boolean onConsoleMessage(ConsoleMessage message) {
        if (isDebug) {
            Log.d("WebConsole", message.message() + " (" + message.sourceId() + ":" + message.lineNumber() + ")");
        }
        // Returning isDebug marks a message as handled only when it was logged; otherwise WebView
        // keeps its default console handling.
        return isDebug;
    }
}
