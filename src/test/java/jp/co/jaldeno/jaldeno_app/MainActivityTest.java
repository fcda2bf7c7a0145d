/*
 * Drives MainActivity through its web view's clients and the androidBridge object as a page would.
 * It checks JavaScript dialogs and geolocation, where links go, the tab bar with its one-second
 * tap guard, bridge commands and the origins allowed to use them, GPS answers, starting other
 * apps, a stored member flag, new intents and the back key. Each test builds its own activity, and
 * reset() clears the app's statics afterwards. Most tests call started() right after start() to
 * drop the launch's own activity start, so a later null shows that nothing was started.
 */
package jp.co.jaldeno.jaldeno_app;

import static jp.co.jaldeno.jaldeno_app.Main.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Base of the app's own pages; tests add the path.
     */
    private static final String APP = "https://app.shop.example/app/";

    @After
    public void tearDown() { reset(); }

    /**
     * Action and data in one string, e.g. "android.intent.action.VIEW tel:0120000000".
     */
    private static String view(Intent i) { return i.getAction() + " " + i.getDataString(); }

    private static String latestMessage() {
        // Reads the message view of the latest dialog, whichever dialog class showed it.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void pageConfirmAlertAndGeolocation() {
        MainActivity a = start();
        WebChromeClient chrome = shadowOf(web(a)).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        JsResult confirm = new JsResult(r -> answers.add("confirm " + r.getResult()));
        // Returning true means the client shows its own dialog for the page.
        assertTrue(chrome.onJsConfirm(web(a), APP, "sure?", confirm));
        assertEquals("sure?", latestMessage());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(confirm).wasCancelled()); // Robolectric's JsResult records cancel() only
        assertTrue(chrome.onJsAlert(web(a), APP, "hello", new JsResult(r -> answers.add("alert " + r.getResult()))));
        assertEquals("hello", latestMessage());
        click(DialogInterface.BUTTON_POSITIVE);
        chrome.onGeolocationPermissionsShowPrompt(APP, (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain));
        // Since the cancelled confirm adds nothing, the list holds only the alert's OK and the
        // geolocation answer: allowed, not retained.
        assertEquals(List.of("alert true", APP + " true false"), answers);
    }

    private static void click(int button) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idleFor(0);
    }

    @Test
    public void linkRouting() {
        MainActivity a = start();
        started();
        // tel:, market: and this https host are each handed to another app as a VIEW intent, and
        // true keeps them out of the web view.
        assertTrue(navigate(a, "tel:0120000000"));
        assertEquals("android.intent.action.VIEW tel:0120000000", view(started()));
        assertTrue(navigate(a, "market://details?id=jp.shop"));
        assertEquals("android.intent.action.VIEW market://details?id=jp.shop", view(started()));
        assertTrue(navigate(a, "https://info.tsite.jp/news"));
        assertEquals("android.intent.action.VIEW https://info.tsite.jp/news", view(started()));
        // Recorded so the check below can see an app page restore it after the brightness-list URL
        // raised it to 1.
        float normal = a.getWindow().getAttributes().screenBrightness;
        assertFalse(navigate(a, "https://tsite.jp/tm/pc/mbt/STKIp2601001.do"));
        assertEquals(1f, a.getWindow().getAttributes().screenBrightness, 0f);
        assertFalse(navigate(a, APP + "info/index"));
        assertEquals(normal, a.getWindow().getAttributes().screenBrightness, 0f);
        // Pages kept in the web view start nothing.
        assertNull(started());
    }

    @Test
    public void healthPlanetOpensItsAppWhenInstalledElseMarket() {
        MainActivity a = start();
        started();
        String link = "healthplanetwalk://open";
        // With nothing installed to handle the link, the store page of the package is opened
        // instead.
        assertTrue(navigate(a, link));
        assertEquals("android.intent.action.VIEW market://details?id=jp.healthplanet.walk", view(started()));
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "jp.healthplanet.walk";
        app.activityInfo.name = "jp.healthplanet.walk.Main";
        // Once an activity resolves the link, the link itself is opened.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), app);
        assertTrue(navigate(a, link));
        assertEquals("android.intent.action.VIEW " + link, view(started()));
    }

    @Test
    public void tabsLoadTheirPages() {
        MainActivity a = start();
        ViewGroup bar = a.findViewById(R.id.TabBar);
        String[] pages = {"user/index", "couponlist/index", "info/index", "shop/index", "user/detail", "user/tabpuccard"};
        // After each tap, 1000 ms of idling lets the next tap pass the one-second guard.
        for (int i = pages.length - 1; i >= 0; i--) {
            bar.getChildAt(i).performClick();
            assertEquals(APP + pages[i], loaded(a));
            idleFor(1000);
        }
        bar.getChildAt(6).performClick(); // no WAON member id stored yet, so no client
        assertEquals(APP + "waon/tab", loaded(a));
    }

    @Test
    public void tabTapsWithinOneSecondIgnored() {
        MainActivity a = start();
        ViewGroup bar = a.findViewById(R.id.TabBar);
        bar.getChildAt(1).performClick();
        idleFor(999);
        // 999 ms after the last accepted tap this one is ignored, so the page stays the coupon
        // list; at 1000 ms the same tap is taken.
        bar.getChildAt(2).performClick();
        assertEquals(APP + "couponlist/index", loaded(a));
        idleFor(1);
        bar.getChildAt(2).performClick();
        assertEquals(APP + "info/index", loaded(a));
    }

    @Test
    public void tabOfflineShowsNoConnectionAlert() {
        MainActivity a = start();
        // Going offline after start keeps the home page loaded at launch; the tab tap then only
        // raises the no-connection alert.
        offline();
        ((ViewGroup) a.findViewById(R.id.TabBar)).getChildAt(2).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.no_connection), shadowOf(d).getMessage().toString());
        assertEquals(APP + "user/index", loaded(a));
    }

    @Test
    public void bridgeAnswersThePage() {
        MainActivity a = start();
        assertEquals("1", bridge(a, "native://IsApplication"));
        assertEquals("0", bridge(a, "native://IsPad"));
        assertEquals("1", bridge(a, "native://CheckVersion"));
    }

    @Test
    public void bridgeBrowserErrorPageAlertAndExit() throws Exception {
        MainActivity a = start();
        started();
        // The url parameter is decoded before the VIEW intent is sent.
        bridge(a, "native://openBrowser?url=" + Uri.encode("https://example.com/a?b=1"));
        assertEquals("android.intent.action.VIEW https://example.com/a?b=1", view(started()));
        bridge(a, "native://NoConnect");
        // Half a second of idling lets the load of the offline page run.
        idleFor(500);
        assertEquals("file:///android_asset/notconnect.html", loaded(a));
        // Called from a separate thread, as the web view's bridge thread would call it; the dialog
        // appears only after the main looper idles.
        Thread bridgeThread = new Thread(() -> ((MainActivity.JavaScriptInterface) shadowOf(web(a)).getJavascriptInterface("androidBridge")).showAlert("done"));
        bridgeThread.start();
        bridgeThread.join();
        idleFor(0);
        assertEquals("done", latestMessage());
        bridge(a, "native://exit");
        // exit finishes the activity.
        assertTrue(a.isFinishing());
    }

    @Test
    public void otherSitesGetNoBridgeNorAppCredentials() {
        MainActivity a = start();
        started();
        WebViewClient client = shadowOf(web(a)).getWebViewClient();
        // Once a page from another origin starts, the bridge answers empty and opens nothing,
        // until an app page starts again.
        client.onPageStarted(web(a), "https://other.example/", null);
        assertEquals("", bridge(a, "native://IsApplication"));
        bridge(a, "native://openBrowser?url=" + Uri.encode("https://other.example/a"));
        assertNull(started());
        client.onPageStarted(web(a), APP + "info/index", null);
        assertEquals("1", bridge(a, "native://IsApplication"));
        List<String> answers = new ArrayList<>();
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override public void proceed(String user, String password) { answers.add(user); }
            @Override public void cancel() { answers.add("cancel"); }
        };
        // Another host's request is cancelled and the app's host gets credentials; the handler
        // records the user name passed to proceed.
        client.onReceivedHttpAuthRequest(web(a), handler, "other.example", "shop");
        client.onReceivedHttpAuthRequest(web(a), handler, "app.shop.example", "shop");
        assertEquals(List.of("cancel", "YOUR_AUTH_USER"), answers);
    }

    @Test
    public void gpsPositioningAnswersWithFixOrNone() throws Exception {
        MainActivity a = start();
        bridge(a, "native://GpsPositioning");
        idleFor(500);
        // With no fix yet, the answer within 500 ms reports 0 as its first value.
        assertEquals("javascript:$.gpsResult(0,0,0)", js(a));
        Location fix = new Location("fused");
        fix.setLatitude(35.5);
        fix.setLongitude(139.25);
        // The fix is fed straight to the activity's private location callback, so the field name
        // must match.
        Field f = MainActivity.class.getDeclaredField("mLocationCallback");
        f.setAccessible(true);
        ((LocationCallback) f.get(a)).onLocationResult(LocationResult.create(List.of(fix)));
        bridge(a, "native://GpsPositioning");
        // One millisecond short of 500 the page still holds the earlier answer; at 500 it gets 1
        // with the fix's latitude and longitude.
        idleFor(499);
        assertEquals("javascript:$.gpsResult(0,0,0)", js(a));
        idleFor(1);
        assertEquals("javascript:$.gpsResult(1,35.5,139.25)", js(a));
    }

    @Test
    public void startAppOpensItsUrl() {
        MainActivity a = start();
        started();
        // The package parameter carries a package and a URL split by a tab; with a URL, that URL
        // is opened.
        bridge(a, "native://StartApp?package=" + Uri.encode("jp.shop.app\thttps://shop.example/open"));
        assertEquals("android.intent.action.VIEW https://shop.example/open", view(started()));
    }

    @Test
    public void startAppWithoutUrlLaunchesPackageElseMarket() {
        MainActivity a = start();
        started();
        // Makes unresolvable intents fail to start, so each launch below needs a registered
        // target.
        shadowOf(a.getApplication()).checkActivities(true);
        ShadowPackageManager pm = shadowOf(a.getPackageManager());
        ComponentName main = new ComponentName("jp.shop.app", "jp.shop.app.Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registers the package's launcher activity, which a bare package name starts.
        pm.addIntentFilterForActivity(main, launcher);
        bridge(a, "native://StartApp?package=jp.shop.app");
        assertEquals(main, started().getComponent());
        ResolveInfo market = new ResolveInfo();
        market.activityInfo = new ActivityInfo();
        market.activityInfo.packageName = "com.android.vending";
        market.activityInfo.name = "Store";
        // A store app for market links lets the fallback for the missing package start.
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=jp.other")), market);
        bridge(a, "native://StartApp?package=jp.other");
        assertEquals("android.intent.action.VIEW market://details?id=jp.other", view(started()));
    }

    @Test
    public void updateWelciaMemberStoresFlag() {
        MainActivity a = start();
        bridge(a, "native://UpdateWelciaMember?code=true");
        assertTrue(a.getSharedPreferences("jaldeno_keys", Context.MODE_PRIVATE).getBoolean("welcia_member_code", false));
        bridge(a, "native://UpdateWelciaMember?code=no");
        // The default of true proves that false was written rather than left unset, so code=no
        // stores false.
        assertFalse(a.getSharedPreferences("jaldeno_keys", Context.MODE_PRIVATE).getBoolean("welcia_member_code", true));
    }

    @Test
    public void newIntentLoadsUrlAndBackGoesBack() {
        ActivityController<MainActivity> c = start(null);
        MainActivity a = c.get();
        // An EXTRA_URL on an app page is loaded in the existing activity.
        c.newIntent(new Intent().putExtra(Const.EXTRA_URL, APP + "info/index"));
        assertEquals(APP + "info/index", loaded(a));
        shadowOf(web(a)).setCanGoBack(true);
        // With history, the back key is consumed and goes back once.
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(web(a)).getGoBackInvocations());
    }

    @Test
    public void newIntentWithOtherUrlOpensBrowserAndOfflineIgnoresIt() {
        ActivityController<MainActivity> c = start(null);
        MainActivity a = c.get();
        started();
        // A URL outside the app opens in another app instead.
        c.newIntent(new Intent().putExtra(Const.EXTRA_URL, "https://example.com/x"));
        assertEquals("android.intent.action.VIEW https://example.com/x", view(started()));
        offline();
        c.newIntent(new Intent().putExtra(Const.EXTRA_URL, APP + "info/index"));
        // Offline, the new URL is dropped: the home page stays and nothing starts.
        assertEquals(APP + "user/index", loaded(a));
        assertNull(started());
    }
}
