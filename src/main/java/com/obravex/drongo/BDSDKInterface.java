/*
 * Connects the page in the WebView to the native SDK and to the platform. JavaScript calls these
 * methods through the object registered on the WebView, and action() picks the payment, login,
 * event-tracking or open-URL branch from its key. Each branch posts to the activity's UI thread
 * before calling the SDK or the views, because @JavascriptInterface methods run on a WebView
 * background thread. Login results go back to the page by evaluating a loginSuccess(...) script in
 * the same WebView. Some inputs arrive wrapped in double quotes, so those quotes are stripped
 * first.
 */
package com.obravex.drongo;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsIntent;

import com.zalrovik.sdk.ZALROVIK;
import com.zalrovik.sdk.bean.YRELoginBean;

import org.json.JSONException;
import org.json.JSONObject;

public class BDSDKInterface {
    private static final String TAG = "BDSDKInterface";

    /**
     * Kept so the login callback can send its result back to the page that asked for it.
     */
    private WebView webView;

    /**
     * Serves both as the Activity the SDK calls need and as the thread target for runOnUiThread.
     */
    private MainActivity context;

    public BDSDKInterface(WebView webView, MainActivity context) {
        this.webView = webView;
        this.context = context;
    }

    /**
     * 获取包名
     */
    @JavascriptInterface
    public String getPackageName() {
        return context.getPackageName();
    }

    /**
     * Strips one pair of surrounding quotes, then returns false only for "kefu" and true for any
     * other key; for example "\"kefu\"" becomes kefu and gives false, while "shop" gives true. A
     * null key throws NullPointerException at startsWith.
     */
    @JavascriptInterface
    public boolean Switch(String key) {
        if (key.startsWith("\"") && key.endsWith("\"")) {
            key = key.substring(1, key.length() - 1);
        }

        boolean isKefu = key.equals("kefu");
        return !isKefu;
    }
    /**
     * 处理网页发来的动作（上报、支付、登录、打开窗口）
     */
    @JavascriptInterface
    public void action(String key, String msg) {
        Log.d(TAG, "action: " + key);
        Log.d(TAG, "action: " + msg);
        // Switching on a null key throws NullPointerException, and a key that matches no case does
        // nothing.
        switch (key) {
            case "pay":
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject jsonObject;
                        String passport,itemName, serverCode, itemCode, productId, roleId, tokenParams;
                        String roleLevel;
                        try {
                            // All eight fields must be present, because getString throws
                            // JSONException on a missing key; the catch then only prints the
                            // trace, and no payment starts.
                            jsonObject = new JSONObject(msg);
                            itemCode=jsonObject.getString("itemCode");
                            itemName=jsonObject.getString("itemName");
                            passport = jsonObject.getString("passport");
                            serverCode = jsonObject.getString("serverCode");
                            productId = jsonObject.getString("itemName");
                            roleId = jsonObject.getString("roleId");
                            roleLevel = jsonObject.getString("roleLevel");
                            tokenParams=jsonObject.getString("tokenParams");
                            // The SDK takes these arguments by position, so their order must match
                            // its pay signature.
                            ZALROVIK.getInstance().pay(context, itemCode, itemName,passport,serverCode,productId,roleId,roleLevel,tokenParams, new ZALROVIK.YFSDKPayCallBack() {
                                @Override
                                public void onPaySuccess() {
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            case "login":
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ZALROVIK.getInstance().login(context, new ZALROVIK.YFSDKLoginCallBack() {
                            @Override
                            public void onLoginSuccess(YRELoginBean loginBean) {
                                // Builds {code:"1406", showVideo:"true", toGameInfo:{sitecode,
                                // passport, t, ck}}; if a put throws, the partly filled object is
                                // still sent below.
                                JSONObject data = new JSONObject();
                                JSONObject gameInfo = new JSONObject();
                                try {
                                    gameInfo.put("sitecode", loginBean.getScd());
                                    gameInfo.put("passport", loginBean.getUid());
                                    gameInfo.put("t", loginBean.getT());
                                    gameInfo.put("ck", loginBean.getCk());

                                    data.put("code", "1406");
                                    data.put("showVideo", "true");
                                    data.put("toGameInfo", gameInfo);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // JSON text is also a valid JavaScript object literal, so the
                                // serialized object can be passed directly as the function's
                                // argument.
                                String jsfun = "loginSuccess(" + data.toString() + ");";
                                Log.d(TAG, "onSuccess");
                                // Posting again makes sure evaluateJavascript runs on the UI
                                // thread, whichever thread the SDK uses for this callback.
                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        webView.evaluateJavascript(jsfun, null);
                                    }
                                });

                            }

                            @Override
                            public void onLoginError() {
                            }
                        });
                    }
                });
                break;
            case "report":
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // For "report" the whole msg is the event name, stripped of surrounding
                        // quotes before tracking.
                        String eventName = msg;
                        Log.e("Event", "==================cp 传过来的事件名称:" + eventName);
                        if (eventName.startsWith("\"") && eventName.endsWith("\"")) {
                            eventName = eventName.substring(1, eventName.length() - 1);
                        }
                        ZALROVIK.getInstance().trackEvent(context, eventName);
                    }
                });
                break;
            case "openWindow":
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String url = msg;
                        if (url.startsWith("\"") && msg.endsWith("\"")) {
                            url = msg.substring(1, msg.length() - 1);
                        }
                        // An empty value, such as "\"\"" after stripping, is logged and nothing is
                        // launched.
                        if (TextUtils.isEmpty(url)) {
                            Log.e("Event", "==================openWindow url is empty");
                            return;
                        }
                        // A default Custom Tabs intent is built and launched through the static
                        // MainActivity.mainActivity, not through the context field.
                        final CustomTabsIntent intent = new CustomTabsIntent.Builder().build();

                        // Launch a Custom Tabs URL, either allowing Chrome to use a custom view,
                        // or performing a normal Chrome launch.
                        intent.launchUrl(MainActivity.mainActivity, Uri.parse(url));
                    }

                });
                break;

        }
    }

}
