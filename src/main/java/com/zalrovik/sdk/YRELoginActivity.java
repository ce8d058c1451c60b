/*
 * Runs an SDK login flow. On creation it posts stored session values and device identifiers to a
 * login endpoint. It then either reports a login result directly or, when the server answers with
 * a returnUrl, hosts that page in a full-screen WebView. The page talks back through a JavaScript
 * bridge that can finish login with a JSON payload, record events, or start a Facebook login whose
 * token is pushed back into the page. Every outcome ends the activity through notifySuccess or
 * notifyError, and saveLoginInfo persists the uid, token and time that the next login() sends.
 */
package com.zalrovik.sdk;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.obravex.drongo.BuildConfig;
import com.zalrovik.sdk.bean.YREAdBean;
import com.zalrovik.sdk.bean.YRELoginBean;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class YRELoginActivity extends YREBaseActivity {

    /**
     * Holds the returnUrl from the login response; saveLoginInfo sets it back to null once a
     * result has been parsed.
     */
    private String mUrl;
    private boolean mNeedLogin;
    public WebView mWebView;
    private AlertDialog mLoginTip;
    /**
     * Created anew on every chhCallFb call and stays null until then; onActivityResult forwards
     * results to it so the Facebook callbacks fire.
     */
    private CallbackManager mCallbackManager;
    public static final String LOGIN_INFO = "LoginInfo";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Login starts as soon as the activity is created, with no check of savedInstanceState, so
        // a recreated activity sends the request again.
        login();
    }

    private void login() {
        showDialog();
        getSharedPreferences(LOGIN_INFO, MODE_PRIVATE);

        OkHttpClient okHttpClient = new OkHttpClient();
        String uid = "";
        String token = "";
        String time = "";
        // Stored values are read only when is_init is true; otherwise uid, token and time go out
        // as empty strings. saveLoginInfo writes these keys but never sets is_init.
        boolean isInit = SharedPreferencesSingleton.getInstance(this).getBoolean("is_init", false);
        if (isInit) {
            uid = SharedPreferencesSingleton.getInstance(this).getString("uid", "");
            token = SharedPreferencesSingleton.getInstance(this).getString("token", "");
            time = SharedPreferencesSingleton.getInstance(this).getString("time", "");
        }
        String adid = "";
        String pck = "";
        Log.e("uid", "=======================uid:" + uid);
        // Both branches give the same result: TextUtils.isEmpty("") is always true, so pck is the
        // package name and the local adid stays empty.
        if (YREHost.GC.equals("FZHFKR")) {
            pck = TextUtils.isEmpty("") ? getPackageName() : "";
            adid = "";
        } else {
            pck = TextUtils.isEmpty("") ? getPackageName() : "";
            adid = "";
        }
        String version = YREHost.GC.equals("FZHFKR") ? "v1.3" : "v1.2";
        FormBody body = new FormBody.Builder()
                .add("uid", uid)
                .add("token", token)
                .add("gc", YREHost.GC)
                .add("scd", YREHost.GC + "ANDROID")
                .add("time", time)
                .add("pck", pck)
                .add("ealPck", getPackageName())
                .add("os", "android")
                .add("cdn", YREHost.CDN.replace("https://", "").replace("/", ""))
                .add("lang", YREHost.LANG)
                .add("onid", getAndroidID(this))
                .add("version", version)
                .add("googleAdid", TextUtils.isEmpty(YREAdBean.getGoogleAdId()) ? "" : YREAdBean.getGoogleAdId())
                .add("adid", !TextUtils.isEmpty(YREAdBean.getAdid()) ? YREAdBean.getAdid() : adid)
                .build();
        Request request = new Request.Builder()
                .url(YREHost.YF_LOGIN)
                .post(body)
                .build();
        printRequestBodyParameters(YREHost.YF_LOGIN, body);
        // The request runs asynchronously, and OkHttp calls back on a background thread, which is
        // why all UI work below is posted with runOnUiThread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                notifyError(e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on the background thread, before switching threads;
                // string() consumes the body, so it can be read only once.
                String string = response.body().string();
                runOnUiThread(() -> {
                    disDialog();
                    JSONObject obj = null;
                    try {
                        obj = new JSONObject(string);
                        // Only code "1000" counts as success. A returnUrl then selects the web
                        // flow; without one, the whole response is taken as the final login
                        // result.
                        if ("1000".equals(obj.getString("code"))) {
                            if (obj.has("returnUrl")) {
                                mUrl = obj.getString("returnUrl");
                                mNeedLogin = mUrl != null;
                                // The page is loaded only while the activity is still alive; a
                                // finishing activity is reported as an error with an empty
                                // message.
                                if (!isFinishing()) {
                                    runOnUiThread(() -> {
                                        chromeBrowserLoad(mUrl);
                                    });
                                } else {
                                    notifyError("");
                                }
                            } else {
                                notifySuccess(saveLoginInfo(string));
                            }
                        } else {
                            // Any other code shows the server's msg. If msg is missing, getString
                            // throws and the catch below reports the exception text instead.
                            notifyError(obj.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        notifyError(e.toString());
                    }
                });
            }
        });
    }

    /**
     * Protected hook that loads the returned page in the in-app WebView rather than an external
     * browser.
     */
    protected void chromeBrowserLoad(String mUrl) {
        setWebView(mUrl);
    }

    /**
     * Every failure logs one httpError event, then shows the reason, notifies the SDK callback and
     * finishes. Because the work is posted to the UI thread, it can be called from the OkHttp and
     * bridge threads. An empty reason still shows an empty toast.
     */
    private void notifyError(String reason) {
        YREBaseEvent.getInstance().addEvent("ADJUST_APP_ACTION", "httpError");
        runOnUiThread(() -> {
            Toast.makeText(YRELoginActivity.this, reason, Toast.LENGTH_SHORT).show();
            disDialog();
            ZALROVIK.getInstance().getYFSDKLoginCallBack().onLoginError();
            finish();
        });
    }

    /**
     * A null bean means saveLoginInfo could not parse the result, so it falls through to the error
     * path. The login event has already been logged by then. This method calls finish directly, so
     * callers must be on the UI thread.
     */
    private void notifySuccess(YRELoginBean bean) {
        YREBaseEvent.getInstance().addEvent("ADJUST_LOGIN_KEY", "");
        if (bean != null) {
            ZALROVIK.getInstance().getYFSDKLoginCallBack().onLoginSuccess(bean);
            finish();
        } else {
            notifyError("");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Closes the tip dialog if it is showing and clears the reference, so a later call or
     * onDestroy does nothing.
     */
    @Override
    protected void onChromeResult(String reason) {
        if (mLoginTip != null && mLoginTip.isShowing()) {
            mLoginTip.dismiss();
            mLoginTip = null;
        }
    }

    /**
     * Expects JSON with objects ggi and cci. The cci uid, token and time are stored for the next
     * request, and the ggi uid, t, scd and ck build the bean. The login is tracked before parsing,
     * so it is recorded even when parsing fails. The cci values are saved before the ggi fields
     * are read, so a ggi object missing a key still leaves the new session stored while null is
     * returned.
     */
    private YRELoginBean saveLoginInfo(String result) {
        FirebaseTrackingApi.trackLogin(YRELoginActivity.this);
        getSharedPreferences(LOGIN_INFO, MODE_PRIVATE).edit();
        try {
            JSONObject jsonObject = new JSONObject(result);
            JSONObject ggi = jsonObject.getJSONObject("ggi");
            JSONObject cci = jsonObject.getJSONObject("cci");
            String uid = cci.getString("uid");
            String token = cci.getString("token");
            String time = cci.getString("time");
            SharedPreferencesSingleton.getInstance(YRELoginActivity.this).saveString("uid", uid);
            SharedPreferencesSingleton.getInstance(YRELoginActivity.this).saveString("token", token);
            SharedPreferencesSingleton.getInstance(YRELoginActivity.this).saveString("time", time);
            mUrl = null;
            return new YRELoginBean(ggi.getString("uid"), ggi.getString("t"), ggi.getString("scd"), ggi.getString("ck"));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLoginTip != null && mLoginTip.isShowing()) {
            mLoginTip.dismiss();
            mLoginTip = null;
        }
    }

    /**
     * Replaces the activity's content with a new WebView that fills the screen and exposes
     * WebAndroidBridge to page JavaScript. Where a setting is applied twice below, the later call
     * wins; multiple windows, for example, end up enabled.
     */
    private void setWebView(String url) {
        // Remote debugging of page contents is on only in debug builds.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        mWebView = new WebView(this);
        mWebView.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );
        setContentView(mWebView);
        mWebView.addJavascriptInterface(new WebAndroidBridge(), "WebAndroidBridge");
        WebSettings settings = mWebView.getSettings();
        mWebView.setHorizontalScrollBarEnabled(false);
        // Caching is off and the existing cache is cleared, so every page and resource is fetched
        // from the network.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.clearCache(true);
        mWebView.setVerticalScrollBarEnabled(false);
        settings.setJavaScriptEnabled(true);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        // 开启支持js打开窗口
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // 不支持多窗体
        settings.setSupportMultipleWindows(false);
        // 支持缩放
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        mWebView.getSettings().setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setTextZoom(100);
        // Media may autoplay without a user gesture on API 17 and above.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Pages loaded from file URLs cannot read other files or other origins, even though
            // general file access is on.
            mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        // 支持https与http
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // 允许JavaScript打开多个窗口
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // 支持多窗口
        mWebView.getSettings().setSupportMultipleWindows(true);
        // 允许放大缩小
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);

        // Each callback keeps the default behaviour through super and only adds a lifecycle event.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs for every page that finishes, so navigation inside the page logs these
                // events and the login-open tracking more than once.
                YREBaseEvent.getInstance().addEvent("ADJUST_WEB_VIEW_LIFECYCLE", "webview_end");
                YREBaseEvent.getInstance().addEvent("ADJUST_WEB_EVENT", "");
                FirebaseTrackingApi.openLogin(YRELoginActivity.this);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                YREBaseEvent.getInstance().addEvent("ADJUST_WEB_VIEW_LIFECYCLE",
                        "webview_onReceivedError");
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                // Each resource URL is Base64-encoded with the URL-safe alphabet. Without the
                // NO_WRAP flag, long values contain line breaks in the logged text.
                byte[] input = url.getBytes(StandardCharsets.UTF_8);
                String base64 = Base64.encodeToString(input, Base64.URL_SAFE);
                YREBaseEvent.getInstance().addEvent("ADJUST_WEB_VIEW_LIFECYCLE", base64);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                YREBaseEvent.getInstance().addEvent("ADJUST_WEB_VIEW_LIFECYCLE",
                        "webview_onReceivedHttpError");
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default handler cancels the request, so a page with a certificate error does
                // not load, and only the event records it.
                super.onReceivedSslError(view, handler, error);
                YREBaseEvent.getInstance().addEvent("ADJUST_WEB_VIEW_LIFECYCLE",
                        "webview_onReceivedSslError");
            }
        });
        // Logs each touch-down position together with the display size. For example, a tap at
        // 540,960 on a 1080x1920 display logs screenWidth 1080, screenHeight 1920, x 540 and y
        // 960. Returning false leaves the touch for the WebView to handle as usual.
        mWebView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                float x = event.getX();
                float y = event.getY();
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                int screenWidth = dm.widthPixels;
                int screenHeight = dm.heightPixels;
                JSONObject obj = new JSONObject();
                try {
                    obj.put("screenWidth", screenWidth);
                    obj.put("screenHeight", screenHeight);
                    obj.put("x", x);
                    obj.put("y", y);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                YREBaseEvent.getInstance().addEvent("ADJUST_WEB_EVENT", obj.toString());
            }
            return false;
        });
        // The load event is logged right after loadUrl returns, before the page has finished.
        mWebView.loadUrl(url);
        YREBaseEvent.getInstance().addEvent("ADJUST_WEB_VIEW_LIFECYCLE", "webview_load");

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is only logged here; closing is decided by onBackPressed.
            case KeyEvent.KEYCODE_BACK:
                YREBaseEvent.getInstance().addEvent("ADJUST_APP_ACTION", "device_back");
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Logs touch-downs that reach the activity itself in the same format as the WebView listener,
     * but under the app-action event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float x = event.getX();
            float y = event.getY();
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            JSONObject obj = new JSONObject();
            try {
                obj.put("screenWidth", screenWidth);
                obj.put("screenHeight", screenHeight);
                obj.put("x", x);
                obj.put("y", y);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            YREBaseEvent.getInstance().addEvent("ADJUST_APP_ACTION", obj.toString());
        }
        return super.onTouchEvent(event);
    }

    /**
     * Back presses are swallowed, so the user cannot leave this screen with the back key; the
     * activity ends only through notifySuccess or notifyError.
     */
    @Override
    public void onBackPressed() {
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, so the backslashes added for quotes and line breaks are
        // not escaped again; a'b becomes a\'b. A null input stays null and is concatenated as the
        // text null.
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    /**
     * Methods here are called from page JavaScript on a WebView background thread, not the UI
     * thread, so any UI work must be posted.
     */
    private class WebAndroidBridge {

        @JavascriptInterface
        public void event(String params) {
            Log.i("event", "===============================" + params);
            // The page's string is forwarded unchanged as the event value.
            YREBaseEvent.getInstance().addEvent("ADJUST_WEB_EVENT", params);
        }

        @JavascriptInterface
        public void registerSuccess() {
            Log.i("event", "============registerSuccess===================");
            // Logs registration both as an event and through the tracking API.
            YREBaseEvent.getInstance().addEvent("ADJUST_register", "event");
            FirebaseTrackingApi.trackRegister(YRELoginActivity.this);
        }

        @JavascriptInterface
        public void loginCallback(String result) {
            // Only logs the result; login completion from the page goes through chhCallRole
            // instead.
            Log.e("loginSuccess", "loginSuccess():" + result);
        }

        @JavascriptInterface
        public void chhCallRole(String result) {
            Log.i("event", "=============chhCallRole==================");
            // The payload must have the same ggi and cci shape as the server's direct response. It
            // is parsed on the bridge thread, and only the result handling is posted to the UI
            // thread.
            YRELoginBean bean = saveLoginInfo(result);
            runOnUiThread(() -> notifySuccess(bean));
        }

        @JavascriptInterface
        public void chhCallFb() {
            YREBaseEvent.getInstance().addEvent("ADJUST_APP_ACTION", "facebook_login_request");
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            // An unexpired session is logged out first, so each request makes the user sign in
            // again.
            if (accessToken != null && !accessToken.isExpired()) {
                LoginManager.getInstance().logOut();
            }
            // A new manager replaces any earlier one, and onActivityResult forwards the login
            // result to it.
            mCallbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult result) {
                    YREBaseEvent.getInstance().addEvent("ADJUST_APP_ACTION", "facebook_login_onSuccess");
                    AccessToken accessToken = result.getAccessToken();
                    GraphRequest gr = GraphRequest.newMeRequest(
                            accessToken,
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(JSONObject object, GraphResponse response) {
                                    // The raw response body is used. When it is null, as on a
                                    // failed request, nothing is sent to the page.
                                    JSONObject justBody = response.getJSONObject();
                                    if (justBody != null) {
                                        YREBaseEvent.getInstance().addEvent("ADJUST_APP_ACTION",
                                                "facebook_token_onCompleted");
                                        String name = justBody.optString("name", null);
                                        // Calls the page's FacebookForAndroid with the token and
                                        // the display name, falling back to the user id when the
                                        // name is empty. Both values are escaped, so a name such
                                        // as O'Neil arrives as 'O\'Neil'.
                                        mWebView.loadUrl("javascript:FacebookForAndroid('" + escapeJs(accessToken.getToken().toString()) +
                                                "','" + escapeJs(TextUtils.isEmpty(name) ? accessToken.getUserId() : name) + "')");
                                    }
                                }
                            });
                    Bundle parameters = new Bundle();
                    parameters.putString("fields", "id,name");
                    gr.setParameters(parameters);
                    gr.executeAsync();
                }

                @Override
                public void onCancel() {
                    YREBaseEvent.getInstance().addEvent("ADJUST_APP_ACTION", "facebook_login_onCancel");
                }

                @Override
                public void onError(FacebookException error) {
                    YREBaseEvent.getInstance().addEvent("ADJUST_APP_ACTION", "facebook_login_onError");
                }
            });
            // The login screen is launched from this activity, and its result comes back through
            // onActivityResult.
            LoginManager.getInstance().logInWithReadPermissions(YRELoginActivity.this,
                    Arrays.asList("public_profile", "email"));
        }
    }
}
