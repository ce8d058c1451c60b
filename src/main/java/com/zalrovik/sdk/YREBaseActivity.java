/*
 * A base for SDK screens. It offers a reusable non-cancelable loading dialog, the device's
 * ANDROID_ID, a one-line log of form requests and short toasts. It also routes the data query
 * parameter of a new Intent to onChromeResult, which subclasses override to receive the result.
 * onDestroy dismisses the dialog so it does not outlive the screen.
 */
package com.zalrovik.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import okhttp3.FormBody;

/**
 * SDK 页面的基类：加载框、设备ID、请求日志、提示，以及浏览器页面通过 zalrovik://result?data=... 返回的结果
 */
public class YREBaseActivity extends Activity {
    private static final String TAG = "YREBaseActivity";
    /**
     * Created on the first showDialog and reused after that; disDialog only hides it.
     */
    private ProgressDialog mLoading;

    protected void showDialog() {
        if (mLoading == null) {
            mLoading = new ProgressDialog(this);
            mLoading.setMessage("Loading...");
            mLoading.setCancelable(false);
        }
        // Showing is skipped while the activity finishes, and also when the dialog is already up,
        // so repeated calls do not stack.
        if (!isFinishing() && !mLoading.isShowing()) {
            mLoading.show();
        }
    }

    protected void disDialog() {
        if (mLoading != null && mLoading.isShowing()) {
            mLoading.dismiss();
        }
    }

    public static String getAndroidID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null ANDROID_ID becomes "" so callers can add it to a form without a null check.
        return id == null ? "" : id;
    }

    protected void printRequestBodyParameters(String url, FormBody body) {
        // For example, url u with fields a=1 and b=2 logs u?a=1&b=2; the values are logged as
        // stored, not URL-encoded.
        StringBuilder sb = new StringBuilder(url).append('?');
        for (int i = 0; i < body.size(); i++) {
            sb.append(i == 0 ? "" : "&").append(body.name(i)).append('=').append(body.value(i));
        }
        Log.d(TAG, sb.toString());
    }

    public static void showTs(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 浏览器页面返回的结果
     */
    protected void onChromeResult(String result) {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri data = intent.getData();
        // An Intent with no data, or without a data parameter, is ignored, so onChromeResult only
        // ever gets a non-null string.
        if (data != null && data.getQueryParameter("data") != null) {
            onChromeResult(data.getQueryParameter("data"));
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing before super.onDestroy keeps the dialog from outliving the window it belongs
        // to.
        disDialog();
        super.onDestroy();
    }
}
