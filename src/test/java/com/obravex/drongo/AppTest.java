/*
 * Full-app tests under Robolectric. They check the hot update and the versions kept between
 * starts, and that the asset or remote page is chosen by the init result. They also cover the page
 * bridge and the SDK screens. Each test sets server answers, starts the app, and then reads the
 * recorded requests, the loaded URL, preferences, logs and started activities.
 */
package com.obravex.drongo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalrovik.sdk.AiHelpActivity;
import com.zalrovik.sdk.CommunityActivity;
import com.zalrovik.sdk.SharedPreferencesSingleton;
import com.zalrovik.sdk.ZALROVIK;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AppTest extends AppTestBase {
    /**
     * The query every loaded game page must carry, with the test app's package name and the os.
     */
    private static final String QUERY = "?packageName=com.en.placement.miss&os=android";

    /**
     * Sends a request through the client the app installed on its WebView. Null means WebView
     * would load the URL itself; otherwise the served body is decoded as UTF-8.
     */
    private static String intercept(MainActivity app, String url) throws IOException {
        WebView webView = webView(app);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        WebResourceResponse response = client.shouldInterceptRequest(webView, url);
        return response == null ? null : new String(response.getData().readAllBytes(), "UTF-8");
    }

    @Test
    public void startUpdatesResourcesAndAnswersThePageFromThem() throws Exception {
        // version.json lists one file at version 1 and the server holds its content, so the update
        // has to download it.
        answers.put("/bin/version.json", "{\"res/a.txt\":\"1\"}");
        answers.put("/bin/res/a.txt", "A1");
        MainActivity app = startApp();

        assertEquals("file:///android_asset/bin/index.html" + QUERY, loadedUrl(app));
        // The init request follows both downloads, so init waits for the hot update to finish.
        assertEquals(Arrays.asList("/bin/version.json", "/bin/res/a.txt", "/sdk/init"), paths());
        assertEquals("com.en.placement.miss", form("/sdk/init").queryParameter("pck"));
        assertTrue(SharedPreferencesSingleton.getInstance(app).getBoolean("is_init", false));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView(app).getSettings().getMixedContentMode());
        assertFalse(webView(app).getSettings().getAllowUniversalAccessFromFileURLs());
        // The host does not matter: any URL whose path holds the asset root segment is served,
        // here from the downloaded file.
        assertEquals("A1", intercept(app, "http://127.0.0.1:8686/bin/res/a.txt"));
        // A file that was not downloaded comes from the bundled asset instead.
        assertTrue(intercept(app, "file:///android_asset/bin/game.js").startsWith("// The game's entry"));
        // index.html returns null here, so WebView loads it itself.
        assertNull(intercept(app, "file:///android_asset/bin/index.html"));
        // A name that is neither downloaded nor bundled returns null, so WebView handles it.
        assertNull(intercept(app, "file:///android_asset/bin/missing.png"));
        // With interception off, even a bundled file is left to WebView.
        app.isIntercept = false;
        assertNull(intercept(app, "file:///android_asset/bin/game.js"));
    }

    @Test
    public void exitSavesTheVersionsThatTheNextStartUses() throws Exception {
        answers.put("/bin/version.json", "{\"a.txt\":\"1\"}");
        answers.put("/bin/a.txt", "A1");
        MainActivity app = startApp();
        // The first back press only shows a toast, and the second one finishes the app. Finishing
        // is what saves the versions for the next start.
        app.onBackPressed();
        assertEquals("앱을 종료하려면 뒤로 키를 다시 누르세요.", ShadowToast.getTextOfLatestToast());
        assertFalse(app.isFinishing());
        app.onBackPressed();
        assertTrue(app.isFinishing());

        // Only the second start's requests are checked from here on.
        requests.clear();
        answers.put("/bin/version.json", "{\"a.txt\":\"1\",\"b.txt\":\"2\"}");
        answers.put("/bin/b.txt", "B2");
        app = startApp();
        // a.txt is not fetched again because version 1 was read back from preferences; only the
        // new b.txt is.
        assertEquals(Arrays.asList("/bin/version.json", "/bin/b.txt", "/sdk/init"), paths());
        // The file downloaded in the first run is still served.
        assertEquals("A1", intercept(app, "file:///android_asset/bin/a.txt"));
    }

    @Test
    public void withoutServerTheGameStartsFromMain() throws Exception {
        // With no server, both the update and init fail, yet the game still starts.
        server.shutdown();
        MainActivity app = startApp();
        // When init does not succeed, the remote index.html is loaded instead of the bundled one.
        assertEquals("http://127.0.0.1:8686/bin/index.html" + QUERY, loadedUrl(app));
        assertFalse(SharedPreferencesSingleton.getInstance(app).getBoolean("is_init", false));
    }

    @Test
    public void refusedInitLoadsMain() {
        // The server answers, but with a code other than "1000", so init counts as refused.
        answers.put("/sdk/init", "{\"code\":\"1001\",\"msg\":\"Unknown game\"}");
        MainActivity app = startApp();
        assertEquals("http://127.0.0.1:8686/bin/index.html" + QUERY, loadedUrl(app));
        assertFalse(SharedPreferencesSingleton.getInstance(app).getBoolean("is_init", false));
    }

    @Test
    public void bridgeAnswersThePage() {
        MainActivity app = startApp();
        BDSDKInterface page = page(app);
        assertEquals("com.en.placement.miss", page.getPackageName());
        // The argument is compared as given, so the quoted JSON text "kefu" and the bare name
        // share differ in result.
        assertFalse(page.Switch("\"kefu\""));
        assertTrue(page.Switch("share"));

        page.action("report", "\"ADJUST_WEB_EVENT\"");
        // The report reaches Adjust with the token AdjustName maps ADJUST_WEB_EVENT to.
        until(() -> logs("Adjust").contains("token=e9b3wt"));

        // An empty URL starts nothing; the assertNull below shows that only the second call opened
        // a screen.
        page.action("openWindow", "\"\"");
        page.action("openWindow", "\"http://127.0.0.1:8686/news\"");
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent tab = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("http://127.0.0.1:8686/news"), tab.getData());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void customerServiceOpensWithTheGivenValues() {
        MainActivity app = startApp();
        // The first argument comes back as ps and the third as ri; sc is derived from the second
        // argument.
        ZALROVIK.getInstance().kf(app, "77", "3", "r9", "12");
        Uri kf = shadowOf(app).getNextStartedActivity().getData();
        assertEquals("/sdk/kf", kf.getPath());
        assertEquals("77", kf.getQueryParameter("ps"));
        assertEquals("fzhfen3", kf.getQueryParameter("sc"));
        assertEquals("r9", kf.getQueryParameter("ri"));
    }

    @Test
    public void communityAndHelpPagesOpenWithTheGivenValues() {
        MainActivity app = startApp();
        // customerAPI and openCommunity both open CommunityActivity, whose query carries the
        // upper-cased flavor as gc.
        ZALROVIK.getInstance().customerAPI(app);
        Uri community = Uri.parse(shadowOf(started(app, CommunityActivity.class).get().mWebView).getLastLoadedUrl());
        assertEquals("/sdk/community", community.getPath());
        assertEquals("FZHFEN", community.getQueryParameter("gc"));
        ZALROVIK.getInstance().openCommunity(app);
        started(app, CommunityActivity.class);

        // aiHelp passes its values as extras, so the first comes back as uid and the fifth as vl.
        ZALROVIK.getInstance().aiHelp(app, "77", "3", "r9", "12", "5");
        Uri help = Uri.parse(shadowOf(started(app, AiHelpActivity.class).get().mWebView).getLastLoadedUrl());
        assertEquals("/sdk/aihelp", help.getPath());
        assertEquals("77", help.getQueryParameter("uid"));
        assertEquals("5", help.getQueryParameter("vl"));
    }
}
