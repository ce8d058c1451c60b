/*
 * Drives the game page's login action against the /sdk/login answer each test puts in answers. A
 * plain account finishes YRELoginActivity and hands SIGNED_IN to the game page. A returnUrl opens
 * a page whose WebAndroidBridge completes the same sign-in, and an error code shows its msg.
 */
package com.obravex.drongo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.zalrovik.sdk.SharedPreferencesSingleton;
import com.zalrovik.sdk.YRELoginActivity;
import com.zalrovik.sdk.ZALROVIK;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {
    /**
     * Its cci values (uid 77, token tk, time 1700) are what the next /sdk/login must send, and its
     * ggi values reappear in SIGNED_IN's toGameInfo as passport, t, sitecode and ck.
     */
    private static final String ACCOUNT = "{\"code\":\"1000\",\"ggi\":{\"uid\":\"77\",\"t\":\"1700\",\"scd\":\"FZHFENANDROID\","
            + "\"ck\":\"c1\"},\"cci\":{\"uid\":\"77\",\"token\":\"tk\",\"time\":\"1700\"}}";
    /**
     * Code 1406 and showVideo here are not taken from ACCOUNT.
     */
    private static final String SIGNED_IN = "loginSuccess({\"code\":\"1406\",\"showVideo\":\"true\",\"toGameInfo\":"
            + "{\"sitecode\":\"FZHFENANDROID\",\"passport\":\"77\",\"t\":\"1700\",\"ck\":\"c1\"}});";
    private static final String WEB_LOGIN = "{\"code\":\"1000\",\"returnUrl\":\"http://127.0.0.1:8686/web/login\"}";

    /**
     * Waits for finishing or a WebView, whichever comes first, since a plain account or an error
     * finishes the screen while a returnUrl keeps it open.
     */
    private static YRELoginActivity login(MainActivity app) {
        page(app).action("login", "");
        YRELoginActivity screen = started(app, YRELoginActivity.class).get();
        until(() -> screen.isFinishing() || screen.mWebView != null);
        return screen;
    }

    private static String gamePage(MainActivity app) {
        return shadowOf(webView(app)).getLastEvaluatedJavascript();
    }

    @Test
    public void serverAccountSignsInAndIsSentAgain() {
        answers.put("/sdk/login", ACCOUNT);
        MainActivity app = startApp();
        assertTrue(login(app).isFinishing());
        // Nothing is saved before the first sign-in, so uid goes out empty.
        assertEquals("", form("/sdk/login").queryParameter("uid"));
        assertEquals(SIGNED_IN, gamePage(app));

        // The second login sends ACCOUNT's saved cci values.
        login(app);
        assertEquals("77", form("/sdk/login").queryParameter("uid"));
        assertEquals("tk", form("/sdk/login").queryParameter("token"));
        assertEquals("1700", form("/sdk/login").queryParameter("time"));
    }

    @Test
    public void logoutClearsTheSavedAccount() {
        answers.put("/sdk/login", ACCOUNT);
        MainActivity app = startApp();
        login(app);
        ZALROVIK.getInstance().logout(app);
        // With the empty default, a removed key and an emptied one both pass.
        assertEquals("", SharedPreferencesSingleton.getInstance(app).getString("uid", ""));
        assertEquals("", SharedPreferencesSingleton.getInstance(app).getString("token", ""));
    }

    @Test
    public void webLoginPageSignsInThroughItsBridge() throws Exception {
        answers.put("/sdk/login", WEB_LOGIN);
        MainActivity app = startApp();
        YRELoginActivity screen = login(app);
        assertEquals("http://127.0.0.1:8686/web/login", shadowOf(screen.mWebView).getLastLoadedUrl());
        Object bridge = shadowOf(screen.mWebView).getJavascriptInterface("WebAndroidBridge");
        // the page calls its bridge off the main thread, and the SDK answers the game on the main thread
        Thread page = new Thread(() -> {
            try {
                // The page passes the same ACCOUNT JSON, so the outcome must match the first test.
                call(bridge, "chhCallRole", ACCOUNT);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        page.start();
        // join waits only for the bridge call; what it posts to the main thread has not run yet,
        // so the screen is still open on the next line.
        page.join();
        assertFalse(screen.isFinishing());
        until(screen::isFinishing);
        assertEquals(SIGNED_IN, gamePage(app));
        assertEquals("77", SharedPreferencesSingleton.getInstance(app).getString("uid", ""));
    }

    @Test
    public void errorCodeShowsItsMessage() {
        answers.put("/sdk/login", "{\"code\":\"1002\",\"msg\":\"Session expired\"}");
        MainActivity app = startApp();
        assertTrue(login(app).isFinishing());
        assertEquals("Session expired", ShadowToast.getTextOfLatestToast());
        // A failed sign-in runs no script on the game page.
        assertNull(gamePage(app));
    }

    @Test
    public void facebookSignInHandsTheAccountToThePage() throws Exception {
        answers.put("/sdk/login", WEB_LOGIN);
        YRELoginActivity screen = login(startApp());
        Object bridge = shadowOf(screen.mWebView).getJavascriptInterface("WebAndroidBridge");
        // With no device account the Facebook LoginManager answers onError, which is logged to
        // Adjust and leaves the page on its returnUrl.
        call(bridge, "chhCallFb");
        assertTrue(logs("Adjust").contains("facebook_login_onError"));
        assertEquals("http://127.0.0.1:8686/web/login", shadowOf(screen.mWebView).getLastLoadedUrl());

        LoginManager.getInstance().setDeviceAccount(new AccessToken("fb-token", "1234"), "Mina");
        try {
            call(bridge, "chhCallFb");
            // The token and the account name reach the page as the arguments of
            // FacebookForAndroid.
            assertEquals("javascript:FacebookForAndroid('fb-token','Mina')", shadowOf(screen.mWebView).getLastLoadedUrl());
        } finally {
            // LoginManager and the current AccessToken are static, so both are reset even if the
            // assertion fails, keeping later tests signed out.
            LoginManager.getInstance().setDeviceAccount(null, null);
            LoginManager.getInstance().logOut();
        }
    }
}
