/*
 * Runs the app once under Robolectric from a command line by handing the nested Start class to
 * JUnitCore. It prints the screen shown and the URL its web view loaded, and exits with 0 on
 * success and 1 otherwise.
 */
package jp.co.jaldeno.jaldeno_app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric (not a test): {@code main([link])}, link e.g.
 * {@code jp.co.jaldeno://?url=https%3A%2F%2Fapp.shop.example%2Fapp%2Finfo%2Findex}.
 */
public final class Launcher {
    public static void main(String[] args) {
        // JUnit builds Start itself, so the optional link reaches it through a system property.
        if (args.length > 0) System.setProperty("launch.link", args[0]);
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result r = new JUnitCore().run(Start.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Start {
        @Test
        public void start() throws Exception {
            stubs.FakeAndroidKeyStore.install();
            stubs.WaonApiServer.start();
            Activity a = Phone.launch(Phone.startIntent(System.getProperty("launch.link")));
            WebView web = a.findViewById(R.id.webview);
            System.out.println("shown: " + a.getClass().getName());
            // Prints - when the shown activity has no web view.
            System.out.println("url: " + (web == null ? "-" : shadowOf(web).getLastLoadedUrl()));
        }
    }
}
