/*
 * Static helpers the tests share. They start MainActivity with Firebase ready and read what its
 * shadow web view last loaded or evaluated. They also play the page's bridge calls and the web
 * view's navigation checks, drain started activities, advance the main looper, switch the network
 * off and reset app statics between tests.
 */
package jp.co.jaldeno.jaldeno_app;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.provider.FirebaseInitProvider;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** MainActivity as the app starts it, and what the page and the web view would do to it. */
final class Main {
    private Main() {}

    static ActivityController<MainActivity> start(Intent intent) {
        // Firebase is initialized through its provider before the activity is built.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Starts with a null intent, as a plain launch without extras.
     */
    static MainActivity start() { return start(null).get(); }

    static WebView web(Activity a) { return a.findViewById(R.id.webview); }

    static String loaded(Activity a) { return shadowOf(web(a)).getLastLoadedUrl(); }

    static String js(Activity a) { return shadowOf(web(a)).getLastEvaluatedJavascript(); }

    /** androidBridge.factory(url) as the page calls it. */
    static String bridge(Activity a, String url) {
        return ((MainActivity.JavaScriptInterface) shadowOf(web(a)).getJavascriptInterface("androidBridge")).factory(url);
    }

    /** The web view asking its client whether to leave a URL to the app (the API 24+ call). */
    static boolean navigate(Activity a, String url) {
        WebViewClient client = shadowOf(web(a)).getWebViewClient();
        // Returns true when the activity handles the URL itself and keeps it out of the web view;
        // the request is a main-frame GET with a gesture.
        return client.shouldOverrideUrlLoading(web(a), new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    /** The next activity started, passing over permission requests. */
    static Intent started() {
        Intent i;
        // Returns null once the queue is empty.
        do i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (i != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction()));
        return i;
    }

    /**
     * Moves the looper clock ahead, running each task due within ms.
     */
    static void idleFor(long ms) { shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(ms)); }

    static void offline() {
        Context c = RuntimeEnvironment.getApplication();
        // A null active network is how tests make the app see no connection.
        shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Statics the app keeps between screens. */
    static void reset() {
        Const.waonPointClient = null;
        Const.WaonLoginSuccess = false;
        Const.WaonLogoutSuccess = false;
        Stub.myApp = null;
        KMDocument.getInstance().storeFCMToken("");
        try {
            // Empty lists clear KMDocument's external and brightness URLs; org.json accepts the
            // unquoted keys.
            KMDocument.getInstance().parseUrlsHelper(new org.json.JSONObject("{external_urls:[],brightness_max_urls:[]}"));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Idles the main looper until the condition holds, for at most 5 s. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 100 rounds of 50 ms give the 5 s limit; idling first runs tasks that background threads
        // have posted before each check.
        for (int i = 0; i < 100; i++) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
