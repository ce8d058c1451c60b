/*
 * Runs one in-app purchase. It copies the item and player values from the launching intent into
 * static fields and posts them as an order request. It then follows the server's answer: it loads
 * a returned page in a WebView, starts Google Play billing through gp, or finishes. After a
 * billing success, callbackPay posts the purchase data and signature, and on code "1" reports
 * revenue to Adjust and Firebase and fires the SDK pay callback. The loaded page can call back
 * through the "Callback" JavaScript object to close the screen or request a new order that goes
 * straight to billing. Every failure path ends by finishing the activity.
 */
package com.zalrovik.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.zalrovik.sdk.bean.YREAdBean;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付
 */
public class YREPayActivity extends YREBaseActivity {

    /**
     * These static fields are written only by getPayInfo and read later by pay, callbackPay and
     * the JavaScript interface. Being static, they keep the previous purchase's values whenever a
     * launching intent carries no extras.
     */
    private static String ic;//品目代码
    private static String in;//品目名称
    private static String uid;//玩家ID
    private static String sc;//区服信息
    private static String icd;//商品描述
    private static String ri;//玩家角色ID
    private static String rl;//玩家等级
    private static String tp;//后台tp透传参数
    /**
     * Holds the billing error dialog so a later error can replace it and onDestroy can dismiss it.
     */
    private AlertDialog mConfirm;
    private AlertDialog.Builder mBuilder;
    /**
     * Last order response, overwritten by every order request, whether it comes from pay or from
     * payCallback.
     */
    private static JSONObject jsonObject;
    /**
     * Filled from the order response in gp; productId is passed on to Firebase once callbackPay
     * succeeds.
     */
    private static String mOrderId;
    private static String productId;
    /**
     * Set in onCreate; the network and billing callbacks finish the screen through this reference.
     */
    private static Activity mActivity;
    /**
     * True after any pause that follows chromeBrowserLoad, so onResume can tell that the user has
     * come back from the browser tab.
     */
    private static boolean mIsShowed;
    private static String mUrl;
    /**
     * Result delivered to onChromeResult; while it is empty, returning from the tab closes the
     * activity.
     */
    private static String mData;

    public WebView mWebView;
    // 接口调用太频繁
    private boolean isRequesting = false;
    /**
     * Bound to the main looper, so the isRequesting reset posted from payCallback always runs on
     * the UI thread, whichever thread the JavaScript call arrived on.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        // Must run before pay, which reads the static fields; with no uid, pay finishes the
        // activity without sending anything.
        getPayInfo(getIntent());
        // The first order uses tp as the token and an empty tag; onChromeResult repeats the order
        // with the tag "web".
        pay(uid, ic,YREHost.GC,sc,icd, ri,tp,"");
    }

    /**
     * Get parameters
     *
     * @param intent
     */
    private void getPayInfo(Intent intent) {
        if (null != intent) {
            Bundle bundle = intent.getExtras();
            if (null != bundle) {
                ic = bundle.getString("ic");
                in = bundle.getString("in");
                uid = bundle.getString("uid");
                sc = bundle.getString("sc");
                icd = bundle.getString("icd");
                ri = bundle.getString("ri");
                rl = bundle.getString("rl");
                tp = bundle.getString("tp");
            }
        }
    }

    @Override
    protected void onChromeResult(String result) {
        // Stored before anything else, so even a result that fails to parse stops onResume from
        // treating the return as a silent close.
        mData = result;
        super.onChromeResult(result);
        try {
            JSONObject resultJson = new JSONObject(result);
            // A result carrying "isGooglePay" places a new order tagged "web", and one carrying
            // "type" closes the screen. A result with both keys does both. Unparsable text shows
            // the exception as a toast and finishes.
            if (resultJson.has("isGooglePay")) {
                pay(uid, ic,YREHost.GC,sc,icd, ri,tp,"web");
            }

            if (resultJson.has("type")) {
                mActivity.finish();
            }
        } catch (JSONException e) {
            showTs(this, e.toString());
            mActivity.finish();
            e.printStackTrace();
        }
    }

    /**
     * Create Order For PayWay
     *
     * @param uid     UID
     * @param ic      PRODUCT ID
     * @param gc      GAMECODE
     * @param sc      SERVERCODE
     * @param icd     PRODUCT DESCRIPTION
     * @param ri      ROLEID
     * @param payType TOKEN
     * @param tag     TAG
     */
    private void pay(String uid, String ic, String gc,String sc, String icd, String ri, String payType,String tag) {
        // A null or empty uid ends the flow before any dialog or request; the isFinishing check
        // avoids finishing twice.
        if (TextUtils.isEmpty(uid)) {
            if (null != mActivity && !mActivity.isFinishing()) {
                mActivity.finish();
            }
            return;
        }
        // Shown before the request; each response path below calls disDialog on the UI thread
        // before acting.
        showDialog();

        // A new client is built per call, and retries are off, so a dropped connection reaches
        // onFailure instead of resending the order post.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build();
        FormBody requestBody = new FormBody.Builder()
                .add("psd", uid)
                .add("icd", ic)
                .add("scd", YREHost.GC+"ANDROID")
                .add("gc", gc)
                .add("sc", serverCodeCheck(sc))
                .add("pck", TextUtils.isEmpty("") ? getPackageName() : "")
                .add("ealPck", getPackageName())
                .add("roleid", ri)
                .add("os", "android")
                .add("pt", "")
                .add("lang", YREHost.LANG)
                .add("cdn", YREHost.CDN.replace("https://","").replace("/",""))
                .add("onid", getAndroidID(this))
                .add("desc", icd)
                .add("version", "v1.4")
                .add("token", payType)
                .add("level", rl)
                .add("googleAdid", TextUtils.isEmpty(YREAdBean.getGoogleAdId()) ? "" : YREAdBean.getGoogleAdId())
                .add("adid", TextUtils.isEmpty(YREAdBean.getAdid()) ? "" : YREAdBean.getAdid())
                .add("tag", "" + tag)
                .add("itemTag", getPackageName())
                .add("third", "1")
                .add("packageType", "googleplay")
                .build();
        Request request = new Request.Builder().url(YREHost.YF_PAY).post(requestBody).build();
        printRequestBodyParameters(YREHost.YF_PAY, requestBody);
        // OkHttp calls back on a worker thread, so the body is read there and all UI work is moved
        // to the main thread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    disDialog();
                    mActivity.finish();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String string = response.body().string();
                runOnUiThread(() -> {
                    disDialog();
                    try {
                        jsonObject = new JSONObject(string);
                        String code = jsonObject.getString("code");
                        // Code "1000" with a returnUrl loads that page, and "1000" without one
                        // just finishes. Code "9" starts billing through gp. Any other code toasts
                        // msg and finishes. A missing "code" or "msg" key throws and lands in the
                        // catch, which also finishes.
                        if ("1000".equals(code)) {
                            if (jsonObject.has("returnUrl")){
                                initWB(jsonObject.getString("returnUrl"));
                            }else {
                                mActivity.finish();
                            }
                        } else if ("9".equals(code)) {
                            gp(jsonObject);
                        } else {
                            String msg = jsonObject.getString("msg");
                            showTs(YREPayActivity.this, msg);
                            mActivity.finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showTs(YREPayActivity.this, e.toString());
                        mActivity.finish();
                    }
                });
            }
        });

    }

    /**
     * A numeric sc becomes lowercase YREHost.GC followed by the parsed int, so "007" yields the
     * prefix plus "7" with the leading zeros dropped. Non-numeric or null input makes parseInt
     * throw, and the value is returned unchanged.
     */
    private String serverCodeCheck(String sc) {
        int scInt = 0;
        try {
            scInt = Integer.parseInt(sc);
            return YREHost.GC.toLowerCase() + scInt;
        } catch (Exception e) {
            return sc;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the error dialog from staying attached to the window of a
        // destroyed activity.
        if (mConfirm != null && mConfirm.isShowing()) {
            mConfirm.dismiss();
        }
    }

    /**
     * The WebView is hidden so the page does not stay under the billing flow. A response without
     * orderId or productId throws to the caller, which toasts and finishes. Billing success goes
     * to callbackPay, failure shows a non-cancelable dialog whose button finishes, and cancel
     * finishes at once.
     */
    private void gp(JSONObject jsonObject) throws JSONException {
        // Google Pay
        if (null != mWebView) {
            mWebView.setVisibility(View.GONE);
        }
        mOrderId = jsonObject.getString("orderId");
        productId = jsonObject.getString("productId");
        YREGooglePay.getInstance(YREPayActivity.this).startBilling(productId, mOrderId, new YREGooglePay.GPPurchasesListener() {
            @Override
            public void onSuccess(String sign, String psData) {
                showDialog();
                callbackPay(YREPayActivity.this, sign, psData);
            }

            @Override
            public void onFailed(String errorMsg) {
                if (!isFinishing()) {
                    // The dialog is built on the main thread. isFinishing is checked again inside
                    // the post because the activity can finish between posting and running.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        mBuilder = new AlertDialog.Builder(YREPayActivity.this);
                        mBuilder.setCancelable(false);
                        if (mConfirm != null && mConfirm.isShowing()) {
                            mConfirm.dismiss();
                        }
                        if (isFinishing()) {
                            return;
                        }
                        mConfirm = mBuilder.setPositiveButton("confirm", (dialog, which) -> mActivity.finish()).setMessage(errorMsg).show();
                    });
                }
            }

            @Override
            public void onCancel() {
                mActivity.finish();
            }
        });
    }

    /**
     * Google Pay Call Back
     *
     * @param context
     * @param sign
     * @param psData
     */
    public void callbackPay(Activity context, String sign, String psData) {

        // Called from the billing success listener after a dialog is already shown. It sends the
        // purchase data and signature with the static sc, ri and uid, where sc goes out raw under
        // both serverCode and sc without serverCodeCheck.
        showDialog();
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build();
        FormBody requestBody = new FormBody.Builder()
                .add("psdata", psData)
                .add("sign", sign)
                .add("gc", YREHost.GC)
                .add("pck", TextUtils.isEmpty("") ? getPackageName() : "")
                .add("ealPck", getPackageName())
                .add("os", "android")
                .add("googleAdid", TextUtils.isEmpty(YREAdBean.getGoogleAdId()) ? "" : YREAdBean.getGoogleAdId())
                .add("adid", TextUtils.isEmpty(YREAdBean.getAdid()) ? "" : YREAdBean.getAdid())
                .add("lang", YREHost.LANG)
                .add("serverCode", sc)
                .add("rid", ri)
                .add("sc", sc)
                .add("uid", uid)
                .build();
        Request request = new Request.Builder().url(YREHost.YF_CALLBACK).post(requestBody).build();
        // purchase data and signature are kept out of the log
        StringBuilder sbUrl = new StringBuilder();
        sbUrl.append(YREHost.YF_CALLBACK).append("?");
        sbUrl.append("gc=").append(YREHost.GC);
        sbUrl.append("&pck=").append(TextUtils.isEmpty("") ? getPackageName() : "");
        sbUrl.append("&ealPck=").append(getPackageName());
        sbUrl.append("&os=android");
        sbUrl.append("&googleAdid=").append(TextUtils.isEmpty(YREAdBean.getGoogleAdId()) ? "" : YREAdBean.getGoogleAdId());
        sbUrl.append("&adid=").append(TextUtils.isEmpty(YREAdBean.getAdid()) ? "" : YREAdBean.getAdid());
        sbUrl.append("&lang=").append(YREHost.LANG);
        sbUrl.append("&serverCode=").append(sc);
        sbUrl.append("&rid=").append(ri);
        sbUrl.append("&sc=").append(sc);
        sbUrl.append("&uid=").append(uid);
        Log.e("PAY_CALLBACK", sbUrl.toString());
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    disDialog();
                    mActivity.finish();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String string = response.body().string();
                runOnUiThread(() -> {
                    disDialog();
                    try {
                        JSONObject json = new JSONObject(string);
                        String code = json.getString("code");
                        // Only code "1" counts as paid. lpOrderId is the deduplication ID, so
                        // Adjust drops a repeat of the same order's event. An amount of "4.99"
                        // becomes revenue 4.99 USD, and the same value goes to Firebase as "4.99".
                        // A non-numeric amount throws before any tracking and lands in the catch.
                        if ("1".equals(code)) {
                            String amount = json.getString("amount");
                            String orderId = json.getString("lpOrderId");
                            AdjustEvent adjustEvent = new AdjustEvent(AdjustName.getStringKeyMap().get("ADJUST_PAY_KEY"));
                            adjustEvent.setDeduplicationId(orderId);
                            adjustEvent.setRevenue(Double.parseDouble(amount), "USD");
                            Adjust.trackEvent(adjustEvent);
                            FirebaseTrackingApi.trackPay(YREPayActivity.this, productId, icd, adjustEvent.getRevenue().toString(), adjustEvent.getCurrency());
                            // This is the only place the SDK pay callback fires; every other
                            // outcome just closes the screen.
                            ZALROVIK.getInstance().getYFSDKPayCallBack().onPaySuccess();
                            if (!isFinishing()) {
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    Toast.makeText(context, "Payment completed", Toast.LENGTH_SHORT).show();
                                    mActivity.finish();
                                });
                            }
                        } else {
                            String msg = json.getString("msg");
                            showTs(context, msg);
                            mActivity.finish();
                        }
                    } catch (Exception e) {
                        showTs(YREPayActivity.this, e.toString());
                        mActivity.finish();
                    }
                });
            }
        });
    }

    /**
     * Storing the URL is what lets onPause mark the tab as shown; the page opens in a Custom Tab
     * outside this activity.
     */
    protected void chromeBrowserLoad(String mUrl) {
        this.mUrl = mUrl;
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.launchUrl(this, Uri.parse(mUrl));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause after a tab was opened sets the flag, including a pause before the tab
        // actually appears.
        mIsShowed = mUrl != null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the tab with no result in mData is treated as the user leaving, and the
        // activity closes.
        if (mIsShowed && TextUtils.isEmpty(mData)) {
            mActivity.finish();
        }
    }

    /**
     * Replaces the content view with a full-screen WebView, exposes WebViewJsInterface to the page
     * as "Callback", and loads the order's returnUrl.
     */
    private void initWB(String returnUrl) {
        mWebView = new WebView(this);
        mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(mWebView);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(new WebViewJsInterface(), "Callback");
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(false);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setTextZoom(100);

        //无需点击就可触发音视频
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }

        //file URL 不允许跨域访问
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setSupportMultipleWindows(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.loadUrl(returnUrl);
    }


    /***
     * get param key form json
     * @param json
     * @param key
     * @return
     */
    public String getKeyFormJsonString(String json, String key) {
        if (TextUtils.isEmpty(json) || TextUtils.isEmpty(key)) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            return jsonObject.get(key) + "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    class WebViewJsInterface {
        @JavascriptInterface
        public void close() {
            if (!mActivity.isFinishing()) {
                mActivity.finish();
            }
        }

        @JavascriptInterface
        public void payCallback(String json) {
            // Debounces the page: the first call blocks others for 1500 ms, so calls at 0 and 1000
            // ms send one order, while a call at 1600 ms sends another.
            if (isRequesting) {
                return;
            }
            isRequesting = true;
            mHandler.postDelayed(() -> isRequesting = false, 1500);
            // Google Pay
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(false)
                    .build();
            // Same form as pay, except that gc is always YREHost.GC, token is tp, tag is empty,
            // and the "third" and "packageType" fields are not sent. It goes to the create-order
            // URL with no loading dialog.
            FormBody requestBody = new FormBody.Builder()
                    .add("psd", uid)
                    .add("icd", ic)
                    .add("scd", YREHost.GC+"ANDROID")
                    .add("gc", YREHost.GC)
                    .add("sc", serverCodeCheck(sc))
                    .add("pck", TextUtils.isEmpty("") ? getPackageName() : "")
                    .add("ealPck", getPackageName())
                    .add("roleid", ri)
                    .add("os", "android")
                    .add("pt", "")
                    .add("lang", YREHost.LANG)
                    .add("cdn", YREHost.CDN.replace("https://","").replace("/",""))
                    .add("onid", getAndroidID(YREPayActivity.this))
                    .add("desc", icd)
                    .add("version", "v1.4")
                    .add("token", tp)
                    .add("level", rl)
                    .add("googleAdid", TextUtils.isEmpty(YREAdBean.getGoogleAdId()) ? "" : YREAdBean.getGoogleAdId())
                    .add("adid", TextUtils.isEmpty(YREAdBean.getAdid()) ? "" : YREAdBean.getAdid())
                    .add("tag", "")
                    .add("itemTag", getPackageName())
                    .build();
            Request request = new Request.Builder().url(YREHost.YF_PAY_CREATE_ORDER).post(requestBody).build();
            printRequestBodyParameters(YREHost.YF_PAY_CREATE_ORDER, requestBody);
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // No dialog was shown for this request, so a failure only closes the screen.
                    runOnUiThread(() -> {
                        mActivity.finish();
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String string = response.body().string();
                    runOnUiThread(() -> {
                        try {
                            // The response goes to gp without a code check; a body lacking orderId
                            // or productId throws and the screen closes with a toast.
                            jsonObject = new JSONObject(string);
                            gp(jsonObject);
                        } catch (Exception e) {
                            e.printStackTrace();
                            showTs(YREPayActivity.this, e.toString());
                            mActivity.finish();
                        }
                    });
                }
            });
        }
    }
}
