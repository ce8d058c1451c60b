/*
 * Sends one SDK init request and reports whether the server accepted it. The POST carries gc,
 * package, os, lang and the app version name. Only a JSON reply whose code is "1000" counts as
 * accepted, and only then is is_init saved as true in SharedPreferencesSingleton. Failure, refusal
 * and a bad reply all end in a single onInitResult on the UI thread.
 */
package com.zalrovik.sdk;

import android.app.Activity;

import com.obravex.drongo.BuildConfig;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK 初始化：向 SDK 服务器确认，成功时记录 is_init，在 UI 线程回调结果
 */
public class YREVersion {

    public void init(Activity activity, ZALROVIK.YFSDKInitCallBack callBack) {
        FormBody body = new FormBody.Builder()
                .add("gc", YREHost.GC)
                .add("pck", activity.getPackageName())
                .add("os", "android")
                .add("lang", YREHost.LANG)
                .add("version", BuildConfig.VERSION_NAME)
                .build();
        Request request = new Request.Builder().url(YREHost.YF_INIT).post(body).build();
        // OkHttp calls back on its own thread, which is why both branches post the result with
        // runOnUiThread.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed connection ends in false, and is_init is left as it was.
                activity.runOnUiThread(() -> callBack.onInitResult(false));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                boolean success;
                try {
                    // A reply without valid JSON, or without a code field, throws JSONException
                    // and counts as failure. Any other code, such as "1001", is refused.
                    success = "1000".equals(new JSONObject(response.body().string()).getString("code"));
                } catch (JSONException e) {
                    success = false;
                }
                if (success) {
                    // The flag is saved before the callback is posted, so the callback can already
                    // read is_init as true.
                    SharedPreferencesSingleton.getInstance(activity).saveBoolean("is_init", true);
                }
                // success is assigned in two branches, so the lambda needs this single-assignment
                // copy.
                boolean result = success;
                activity.runOnUiThread(() -> callBack.onInitResult(result));
            }
        });
    }
}
