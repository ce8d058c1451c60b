/*
 * A base for the app tests. A MockWebServer stands on the host and port in YREHost.HOST, where the
 * app's fixed URLs point. It answers each path from answers and keeps every request in arrival
 * order. The helpers start the app and wait on the main looper, reach the WebView and its bridge,
 * and start the screens the app asked for. They also read request paths, form fields and logs.
 */
package com.obravex.drongo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.zalrovik.sdk.ZALROVIK;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the app under Robolectric against a MockWebServer at the address of config.json and YREHost, which
 * answers each path from answers (404 for the others) and keeps the requests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The app's URLs are constants, so the server must run at exactly that address for requests to
     * reach it.
     */
    protected final MockWebServer server = new MockWebServer();
    /**
     * Concurrent collections are needed because the server thread writes these while the test
     * thread reads them.
     */
    protected final Map<String, String> answers = new ConcurrentHashMap<>();
    protected final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Defaults are an empty update list and an accepted init; a test overrides them before
        // startApp.
        answers.put("/bin/version.json", "{}");
        answers.put("/sdk/init", "{\"code\":\"1000\"}");
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                String body = answers.get(request.getRequestUrl().encodedPath());
                // Any path not in answers gets a 404, which the app treats as a failed download.
                return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 8686);
        // the SDK opens a screen at most once in 5 s, and its clock outlives a test
        Field lastClick = ZALROVIK.class.getDeclaredField("mLastClickTime");
        lastClick.setAccessible(true);
        // The field is static, so it is set with a null target.
        lastClick.setLong(null, 0);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    protected MainActivity startApp() {
        // setup drives the activity through create, start and resume.
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The page load waits for the background update and the init reply, so the looper has to
        // be pumped until a URL appears.
        until(() -> loadedUrl(app) != null);
        return app;
    }

    protected static WebView webView(Activity app) {
        return app.findViewById(R.id.webView);
    }

    protected static String loadedUrl(Activity app) {
        return shadowOf(webView(app)).getLastLoadedUrl();
    }

    protected static BDSDKInterface page(Activity app) {
        return (BDSDKInterface) shadowOf(webView(app)).getJavascriptInterface("NativeOcClass");
    }

    /** Runs the main looper until done holds, for at most 10 s. */
    protected static void until(BooleanSupplier done) {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Fails the test if the condition still does not hold after the last try.
        assertTrue(done.getAsBoolean());
    }

    /** Creates the screen that from started, as Android would. */
    protected static <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) {
        // Idling first lets posted work call startActivity before the next started Intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails early if the app opened a different screen than the one expected.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    protected List<String> paths() {
        return requests.stream().map(r -> r.getRequestUrl().encodedPath()).collect(Collectors.toList());
    }

    /** The form of the last request to path. */
    protected HttpUrl form(String path) {
        // Scanning from the end returns the most recent request to path.
        for (int i = requests.size() - 1; i >= 0; i--) {
            RecordedRequest request = requests.get(i);
            if (request.getRequestUrl().encodedPath().equals(path)) {
                // The body is cloned so reading it does not use up the recorded one. Prefixing a
                // dummy URL lets HttpUrl decode the form pairs: a body of pck=x&os=android gives
                // queryParameter("pck") = x.
                return HttpUrl.get("http://form/?" + request.getBody().clone().readUtf8());
            }
        }
        throw new AssertionError("no request to " + path);
    }

    protected static String logs(String tag) {
        // Joins all messages logged under tag, one per line, so a test can search them with
        // contains.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.joining("\n"));
    }

    /** Calls a method of a bridge that the SDK gave a page. */
    protected static void call(Object bridge, String name, String... args) throws Exception {
        // Looks a method up by name with one String parameter for each argument given.
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method method = bridge.getClass().getMethod(name, types);
        // setAccessible allows the call even when the bridge class itself is not public.
        method.setAccessible(true);
        method.invoke(bridge, (Object[]) args);
    }
}
