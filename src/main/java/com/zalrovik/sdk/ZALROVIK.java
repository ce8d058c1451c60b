/*
 * Public entry point of the SDK, kept as a singleton created on the first getInstance call. It
 * stores the login and pay callbacks that the SDK activities read back through getInstance(), and
 * its methods start the SDK screens or open browser tabs. pay and aiHelp pack their arguments into
 * intent extras under the keys the target activities read. They share one static timestamp, so any
 * call to either within 5000 ms of a started launch is dropped.
 */
package com.zalrovik.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.browser.customtabs.CustomTabsIntent;

import com.zalrovik.sdk.bean.YRELoginBean;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ZALROVIK {
    private static ZALROVIK ZALROVIK;
    /**
     * Time of the last launch that actually started, shared by pay and aiHelp.
     */
    private static long mLastClickTime;


    public interface YFSDKLoginCallBack {
        void onLoginSuccess(YRELoginBean allLoginBean);

        void onLoginError();
    }

    /**
     * Set by login before the login screen starts; it stays in place until another login call
     * replaces it.
     */
    public YFSDKLoginCallBack mYFSDKLoginCallBack;

    public YFSDKLoginCallBack getYFSDKLoginCallBack() {
        return mYFSDKLoginCallBack;
    }

    public void setYFSDKLoginCallBack(YFSDKLoginCallBack YFSDKLoginCallBack) {
        mYFSDKLoginCallBack = YFSDKLoginCallBack;
    }

    public void openCommunity(Activity context) {
        YRECommunityController communityController = new YRECommunityController();
        communityController.init(context);
    }

    /*** interface callback for pay */
    public interface YFSDKPayCallBack {
        /**
         * YREPayActivity calls this only after the payment callback returns code "1"; there is no
         * failure method, so a failed payment only closes the pay screen.
         */
        void onPaySuccess();
    }

    /*** member of interface for pay */
    public YFSDKPayCallBack mYFSDKPayCallBack;

    /*** callback for pay */
    public YFSDKPayCallBack getYFSDKPayCallBack() {
        return mYFSDKPayCallBack;
    }

    /*** callback for pay */
    public void setYFSDKPayCallBack(YFSDKPayCallBack YFSDKPayCallBack) {
        mYFSDKPayCallBack = YFSDKPayCallBack;
    }

    /*** interface callback for init */
    public interface YFSDKInitCallBack {
        void onInitResult(boolean InitSuccess);
    }

    private ZALROVIK() {

    }

    public static ZALROVIK getInstance() {
        if (ZALROVIK == null) {
            ZALROVIK = new ZALROVIK();
        }
        return ZALROVIK;
    }

    /**
     * SDK Init
     */
    public void init(Activity mActivity, YFSDKInitCallBack YFSDKInitCallBack) {
        // The init callback is handed to YREVersion, which decides when and with what result it
        // fires.
        YREVersion version = new YREVersion();
        version.init(mActivity, YFSDKInitCallBack);
    }

    /**
     * Login
     *
     * @param mActivity
     */
    public void login(Activity mActivity, YFSDKLoginCallBack YFSDKLoginCallBack) {
        // The callback is stored before the activity starts, so it is already set when the login
        // screen reads it back.
        setYFSDKLoginCallBack(YFSDKLoginCallBack);
        mActivity.startActivity(new Intent(mActivity, YRELoginActivity.class));
    }

    /**
     * Event
     */
    public void trackEvent(Activity context, String event) {
        YREBaseEvent.getInstance().addEvent(event, "");
    }

    /**
     * Logout
     */
    public void logout(Activity context) {
        SharedPreferences preferences = context.getSharedPreferences("LoginInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        // Removes every key in the "LoginInfo" preferences; apply writes the change in the
        // background.
        edit.clear();
        edit.apply();
    }

    /**
     * Online Cs
     */
    public void kf(Activity con, String uid, String sc, String ri, String rl) {
        Map<String, String> params = new HashMap<>();
        params.put("gc", YREHost.GC);
        params.put("lang", YREHost.LANG);
        params.put("os", "android");
        params.put("ps", uid);
        params.put("pn", TextUtils.isEmpty("") ? con.getPackageName() : "");
        params.put("ealPck", con.getPackageName());
        // Here sc is appended as given, unlike serverCodeCheck in the pay screen, so "007" stays
        // "007" after the lowercase prefix.
        params.put("sc", YREHost.GC.toLowerCase(Locale.ROOT) + sc);
        params.put("ri", ri);
        params.put("rl", rl);
        // The parameter order in the URL follows HashMap iteration, not the order of the put
        // calls.
        String helpUrl = urlJoint(YREHost.KF_URL, params);
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.launchUrl(con, Uri.parse(helpUrl));
    }

    /**
     * API
     */
    public void customerAPI(Activity context) {
        context.startActivity(new Intent(context, CommunityActivity.class));
    }

    /**
     * Join params to URL
     */
    private String urlJoint(String url, Map<String, String> getData) {

        /* add parameter */
        if (!url.contains("?")) {
            // A "?" is added only when the URL has none. For example "h/p" with {a: "1 2"} becomes
            // "h/p?a=1%202", with each value encoded by Uri.encode.
            url += "?";
        }
        StringBuilder sbUrl = new StringBuilder(url);
        if (null != getData && !getData.isEmpty()) {
            int i = 0;
            Set<String> keys = getData.keySet();
            for (String key : keys) {
                if (0 != i) {
                    sbUrl.append("&");
                }
                sbUrl.append(key).append("=").append(Uri.encode(getData.get(key)));
                i++;
            }
        }
        return sbUrl.toString();
    }

    /**
     * AiHelp
     */
    public void aiHelp(Activity con, String uid, String sc, String ri, String rl, String vl) {
        long mThisTime = System.currentTimeMillis();
        Intent intent = new Intent(con, AiHelpActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("uid", uid);
        bundle.putString("sc", sc);
        bundle.putString("ri", ri);
        bundle.putString("rl", rl);
        bundle.putString("vl", vl);
        intent.putExtras(bundle);
        // The timestamp is updated only when a launch starts. After pay starts at t=0, aiHelp at
        // t=3000 ms is dropped and at t=6000 ms it starts.
        if (mThisTime - mLastClickTime > 5000) {
            con.startActivity(intent);
            mLastClickTime = System.currentTimeMillis();
        }
    }

    /**
     * PAY
     */
    public void pay(Activity con, String ic, String in, String uid, String sc, String icd, String ri, String rl, String tp, YFSDKPayCallBack YFSDKPayCallBack) {
        // The callback is replaced even when the time check below drops the launch.
        setYFSDKPayCallBack(YFSDKPayCallBack);

        long mThisTime = System.currentTimeMillis();
        Intent intent = new Intent(con, YREPayActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("ic", ic);
        bundle.putString("in", in);
        bundle.putString("uid", uid);
        bundle.putString("sc", sc);
        bundle.putString("icd", icd);
        bundle.putString("ri", ri);
        bundle.putString("rl", rl);
        bundle.putString("tp", tp);
        intent.putExtras(bundle);
        if (mThisTime - mLastClickTime > 5000) {
            con.startActivity(intent);
            mLastClickTime = System.currentTimeMillis();
        }
    }
}
