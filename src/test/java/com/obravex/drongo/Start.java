/*
 * Runs the app once against a local server on port 8686, then prints the files it copied under its
 * asset root and the URL its WebView loaded.
 */
package com.obravex.drongo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * The start (not a test): runs the stand-in SDK and resource server on this machine, then MainActivity under
 * Robolectric, the Android host here, and prints what the app did. mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        StandInServer server = new StandInServer(Paths.get("src/main/assets/bin"));
        // The server is up before MainActivity is built, because the app contacts it while
        // starting.
        server.start(8686);
        try {
            MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
            AppTestBase.until(() -> AppTestBase.loadedUrl(app) != null);
            try (Stream<Path> files = Files.walk(new File(app.getFilesDir(), app.assetRoot).toPath())) {
                files.filter(Files::isRegularFile).forEach(file -> System.out.println("hot-updated resource: " + file));
            }
            System.out.println("WebView loaded: " + AppTestBase.loadedUrl(app));
        } finally {
            // This runs in finally, so a failed run still frees the port.
            server.stop();
        }
    }
}
