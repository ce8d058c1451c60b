/*
 * Hosts a full-screen WebView shell. onCreate reads asset config.json into the URL fields, sets
 * the window flags, sets up the WebView with two JavaScript bridges and proxy clients, adds file
 * names to WebViewClientProxy.exclude, then starts HotUpdate with this activity as its callback.
 * No page is loaded until the hot update reports "complete" and SDK init finishes. A successful
 * init then loads localResPath, and a failed one loads webServer. The static mainActivity is set
 * first because getConfig and BDSDKInterface read it.
 */
package com.obravex.drongo;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.obravex.drongo.hotUpdate.HotUpdate;
import com.obravex.drongo.utils.GJavascriptInterface;
import com.obravex.drongo.utils.SimpleCallBack;
import com.obravex.drongo.utils.SimpleCallBackData;
import com.zalrovik.sdk.ZALROVIK;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements SimpleCallBack {
    private static final String TAG ="MainActivity";
    private WebView webView;
    /**
     * Assigned at the start of onCreate, before getConfig, which opens assets through it.
     */
    public static MainActivity mainActivity;

    public boolean isIntercept = true;

    /**
     * Taken from the config key "main"; loaded when SDK init reports failure.
     */
    public String webServer = "";

    /**
     * Taken from "localResPath"; loaded when SDK init succeeds.
     */
    public String localResPath = "";


    /**
     * 外网资源服务器地址
     */
    public String remotePath = "";

    public String assetRoot = "bin";

    public boolean isDebug = true;


    /**
     * The first completion loads a URL, and each later completion only reloads whatever page is
     * current.
     */
    private boolean isInit = true;

    /**
     * Zero means back has not been pressed yet.
     */
    private long lastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        mainActivity = this;
        try {
            // If config.json can't be read, getConfig returns "" and this throws, so all three
            // fields keep "". If one key is missing, the fields after it stay unset.
            JSONObject data = new JSONObject(getConfig());
            webServer = data.getString("main");
            remotePath = data.getString("remoteResPath");
            localResPath = data.getString("localResPath");
            Log.w(TAG, "远程入口:" + webServer + " 资源服务器地址："+remotePath);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "初始化Window");
        // Must run before __initWebView, because setContentView creates the view that findViewById
        // looks up there; requestWindowFeature must also come before setContentView.
        __initWindow();
        Log.d(TAG, "初始化WebView");
        __initWebView();
        __initExcludeList();
        //热更新逻辑
        HotUpdate.single().updatedCallBack = this;
        HotUpdate.single().update();
    }

    private void __initExcludeList() {
        WebViewClientProxy.exclude.add("index.html");
        WebViewClientProxy.exclude.add("style-mobile.css");
        WebViewClientProxy.exclude.add("style-desktop.css");
        WebViewClientProxy.exclude.add("main.js");
        WebViewClientProxy.exclude.add("favicon.ico");

        WebViewClientProxy.exclude.add("loadingBg.js");
    }

    @Override
    public void simpleCallBackHandler(Object data) {
        // A null payload is ignored, and a payload of another type throws ClassCastException at
        // this cast.
        SimpleCallBackData info = (SimpleCallBackData) data;
        if(info == null){
            return;
        }
        if(info.type == "complete"){
            // SDK init is repeated on each completion; both outcomes load a page and differ only
            // in its source.
            ZALROVIK.getInstance().init(this, new ZALROVIK.YFSDKInitCallBack() {
                @Override
                public void onInitResult(boolean success) {
                    if (success) {
                        Log.d(TAG, "热跟新完毕！");

                        if(isInit) {
                            // Appends query parameters; for example, localResPath "a/index.html"
                            // with package com.example gives
                            // "a/index.html?packageName=com.example&os=android".
                            webView.loadUrl(localResPath + "?packageName=" + getPackageName() + "&os=android");
                            isInit = false;
                        }else{
                            webView.reload();
                        }
                    }else{
                        Log.d(TAG, "热跟新完毕！");

                        if(isInit) {
                            webView.loadUrl(webServer + "?packageName=" + getPackageName() + "&os=android");
                            isInit = false;
                        }else{
                            webView.reload();
                        }
                    }
                }
            });
        }
    }


    /**
     * 初始化Window的基本信息
     */
    private void __initWindow() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        hideSystemUI();
    }

    public void hideSystemUI() {
        // API levels above Honeycomb and below KitKat hide navigation and the status bar; KitKat
        // and later add IMMERSIVE_STICKY, so bars shown by a swipe hide again; Honeycomb and
        // earlier are left unchanged.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    private void __initWebView() {
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        webView = findViewById(R.id.webView);
        // The mixed-content setting exists only from Lollipop, so older devices skip it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webView.getSettings().setBlockNetworkImage(false);
        webView.setWebViewClient(new WebViewClientProxy());
        // The second argument is the global name JavaScript uses to reach each bridge object.
        webView.addJavascriptInterface(new GJavascriptInterface(this),"injectedObject") ;

        //bd 支持
        webView.addJavascriptInterface(new BDSDKInterface(webView, this), "NativeOcClass");

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClientProxy(true));

        // Pages loaded from file URLs may read other file URLs but not other origins.
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(true); // 启用允许从文件访问内容的标志

        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSupportZoom(false);
        // Clearing the cache together with LOAD_NO_CACHE makes each load fetch fresh content.
        webView.clearCache(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setScrollContainer(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }

    @Override
    public void onBackPressed() {
        // The first press only shows a toast and records when it happened.
        if (lastClickTime <= 0) {
            Toast.makeText(MainActivity.this, "앱을 종료하려면 뒤로 키를 다시 누르세요.", Toast.LENGTH_SHORT).show();
            lastClickTime = System.currentTimeMillis();
        } else {
            // 两次点击时间间距 <2000ms
            if (System.currentTimeMillis() - lastClickTime < 2000) {
                //关闭程序
                VersionManager.single().save2Local();
                // Presses at 1000 ms and 2500 ms are 1500 ms apart, which is under 2000, so this
                // path runs and save2Local is called before the activity closes; presses at 1000
                // and 3500 instead show the toast again and reset the time.
                finish();
            } else {
                // 两次点击时间间距 >=2000ms
                Toast.makeText(MainActivity.this, "앱을 종료하려면 뒤로 키를 다시 누르세요.", Toast.LENGTH_SHORT).show();
                lastClickTime = System.currentTimeMillis();
            }
        }
    }



    /**
     * 读取config.json文件的内容
     */
    private String getConfig() {
        // readLine drops line breaks, and the lines are joined, which still parses as JSON. On an
        // exception the text read so far is returned, possibly "", and close is skipped.
        AssetManager am = mainActivity.getAssets();
        StringBuilder sb = new StringBuilder();
        try {
            InputStream is = am.open("config.json");
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String s;
            while ((s = br.readLine()) != null) {
                sb.append(s);
            }
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
}
