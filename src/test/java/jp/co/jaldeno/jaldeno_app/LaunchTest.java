/*
 * Checks which page the launcher path opens: the home page, the bundled offline page when no
 * network is active, and for a deep link the app URL in its url parameter, or the home page when
 * that URL lies outside the app. It also checks that the notification permission is asked on the
 * first launch only.
 */
package jp.co.jaldeno.jaldeno_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebView;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Asserts the shown activity first, so a launch that ends on another screen fails with its
     * class name instead of a cast error.
     */
    private static String loadedUrl(Activity a) {
        assertTrue("shown: " + a.getClass().getSimpleName(), a instanceof MainActivity);
        return shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void launcherOpensHomePage() throws Exception {
        assertEquals("https://app.shop.example/app/user/index", loadedUrl(Phone.launch(Phone.startIntent(null))));
    }

    @Test
    public void offlineOpensNotConnectPage() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) ApplicationProvider.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("file:///android_asset/notconnect.html", loadedUrl(Phone.launch(Phone.startIntent(null))));
    }

    @Test
    public void notificationPermissionAskedOnceAndAnswerRecorded() throws Exception {
        Phone.launch(Phone.startIntent(null));
        Context ctx = ApplicationProvider.getApplicationContext();
        // The first launch leaves "checked" under this key, and a second startup then requests no
        // permission.
        assertEquals("checked", ctx.getSharedPreferences("jaldeno_keys", Context.MODE_PRIVATE).getString("check_push_notification", ""));
        Activity again = Robolectric.buildActivity(StartupActivity.class, Phone.startIntent(null)).setup().get();
        assertNull(shadowOf(again).getLastRequestedPermission());
    }

    @Test
    public void linkOpensMainWithAppUrlElseHome() throws Exception {
        String info = "https://app.shop.example/app/info/index";
        assertEquals(info, loadedUrl(Phone.launch(Phone.startIntent("jp.co.jaldeno://?url=" + Uri.encode(info)))));
        // The + and %2F must survive encoding and decoding unchanged.
        String search = "https://app.shop.example/app/shop/index?q=a+b%2Fc";
        assertEquals(search, loadedUrl(Phone.launch(Phone.startIntent("jp.co.jaldeno://?url=" + Uri.encode(search)))));
        // A URL on another host falls back to the home page.
        assertEquals("https://app.shop.example/app/user/index",
                loadedUrl(Phone.launch(Phone.startIntent("jp.co.jaldeno://?url=" + Uri.encode("https://example.com/x")))));
    }
}
