/*
 * Drives the WAON commands of the app's bridge against a running WaonApiServer and an in-memory
 * keystore, which every test sets up in setUp before MainActivity starts. A test that needs a
 * logged-in member builds the SDK client, then goes through logIn, which plays the SDK's
 * authorisation screen: it reads the CSRF token from the page the screen loaded, has the server
 * seal the card data, and hands the result to the page's NativeMethods. Assertions then look at
 * started intents, the last script run in the main WebView, stored preferences and the server's
 * count of live tokens. Many results arrive on other threads, so tests poll with await.
 */
package jp.co.jaldeno.jaldeno_app;

import static jp.co.jaldeno.jaldeno_app.Main.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.alnevan.waonpoint.wpsdk.WaonPointClient;
import jp.co.alnevan.waonpoint.wpsdk.activity.WaonPointWebviewActivity;
import jp.co.alnevan.waonpoint.wpsdk.web.NativeMethods;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.FakeAndroidKeyStore;
import stubs.WaonApiServer;

/** The WAON commands of androidBridge, with the client the licence would make built by the test. */
@RunWith(RobolectricTestRunner.class)
public class WaonBridgeTest {
    /**
     * A 16-digit card, the form the server's encrypt endpoint accepts; TAB is the page the WAON
     * tab must load.
     */
    private static final String CARD = "1234567890123456", TAB = "https://app.shop.example/app/waon/tab";
    /**
     * Base64 of "test-client:secret"; the server takes "test-client" as the client id from it, and
     * the same value goes into the test licence.
     */
    private static final String OAUTH = Base64.getEncoder().encodeToString("test-client:secret".getBytes(StandardCharsets.UTF_8));
    /**
     * Must match the SDK's domain string, where the server listens; the page URLs are checked
     * against it.
     */
    private static final String DOMAIN = "http://localhost:18461";
    private static final MediaType JSON = MediaType.get("application/json");
    /**
     * Used only for the test's own calls, which take the place of what the authorisation page
     * would send.
     */
    private final OkHttpClient http = new OkHttpClient();
    private WaonApiServer server;
    private ActivityController<MainActivity> main;
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        // Installed before anything in the SDK asks for the keystore.
        FakeAndroidKeyStore.install();
        server = WaonApiServer.start();
        // The server is shared by the whole JVM, so reset clears members, codes and tokens left by
        // an earlier test.
        server.reset();
        main = start(null);
        a = main.get();
        // Takes the first started intent, so later started() calls see only the activities a
        // command starts.
        started();
    }

    @After
    public void tearDown() { reset(); }

    /**
     * Builds the SDK client from a test licence; tests that skip this leave Const.waonPointClient
     * as it was after setup.
     */
    private void client() throws Exception {
        Const.waonPointClient = new WaonPointClient(a.getApplicationContext(),
                "{\"licPart\":\"test\",\"scope\":\"point\",\"oauthData\":\"" + OAUTH + "\"}", "YOUR_PARTNER_ID", "member-1");
    }

    private SharedPreferences keys() { return a.getSharedPreferences("jaldeno_keys", Context.MODE_PRIVATE); }

    private String post(String path, String csrf, String body) throws Exception {
        // The key header only has to begin with "lic=" for the server to accept it.
        Request.Builder r = new Request.Builder().url(DOMAIN + path).header("X-WP-API-KEY", "lic=page;")
                .post(RequestBody.create(body, JSON));
        // With no CSRF token the call authenticates the client with Basic credentials, as the
        // encrypt endpoint needs; otherwise it sends the page's CSRF header, as card_info needs.
        if (csrf == null) r.header("Authorization", "Basic " + OAUTH); else r.header(WaonApiServer.CSRF_HEADER, csrf);
        try (Response res = http.newCall(r.build()).execute()) { return res.body().string(); }
    }

    /** WaonLogin, then what the WAON authorisation page does in the SDK screen; returns the page's bridge. */
    private NativeMethods logIn() throws Exception {
        bridge(a, "native://WaonLogin");
        // The SDK screen is built from the intent WaonLogin started; its WebView has already
        // loaded the authorisation URL.
        WaonPointWebviewActivity w = Robolectric.buildActivity(WaonPointWebviewActivity.class, started()).setup().get();
        WebView page = w.findViewById(jp.co.alnevan.waonpoint.wpsdk.R.id.wp_webview);
        String html;
        try (Response res = http.newCall(new Request.Builder().url(shadowOf(page).getLastLoadedUrl()).build()).execute()) {
            html = res.body().string();
        }
        // The server writes the CSRF token into a meta tag of the authorisation page.
        Matcher csrf = Pattern.compile("name=\"_csrf\" content=\"(.+)\"").matcher(html);
        assertTrue(csrf.find());
        // The card and birth date are sealed for the client named in the Basic credentials, which
        // card_info checks again.
        String sealed = post("/api/v1/auth/encrypt", null, "{\"cardNumber\":\"" + CARD + "\",\"birthDate\":\"19900401\"}");
        NativeMethods methods = (NativeMethods) shadowOf(page).getJavascriptInterface("NativeMethods");
        // The whole card_info answer, holding the authorization code and the phone management id,
        // goes to the bridge as the page would pass it.
        methods.setAuthorizationCode(post("/api/v1/auth/card_info", csrf.group(1), sealed));
        // Login is complete once the main page has been told to run its logged-in script.
        await(() -> "javascript:$.waonLogind()".equals(js(a)));
        return methods;
    }

    @Test
    public void waonInitStoresMemberId() {
        bridge(a, "native://WaonInit?code=M001");
        // The member id from the query is stored in the app's key preferences.
        assertEquals("M001", keys().getString("waon_user_id", null));
    }

    @Test
    public void waonInitIgnoredForNullCodeOrExistingClient() throws Exception {
        // The literal string "null" is treated as no code, so nothing is stored.
        bridge(a, "native://WaonInit?code=null");
        assertNull(keys().getString("waon_user_id", null));
        client();
        bridge(a, "native://WaonInit?code=M002");
        // Once a client exists, WaonInit no longer stores a new id.
        assertNull(keys().getString("waon_user_id", null));
    }

    @Test
    public void waonPagesOpenSdkScreen() throws Exception {
        client();
        // Each command with the API path its screen must open; the privacy and info commands share
        // one page.
        String[][] pages = {{"WaonPointHistory", "/page/point"}, {"WaonHistory", "/page/point_history"},
                {"WaonCard", "/page/barcode"}, {"WaonMemberInfo", "/page/properties"},
                {"WaonPrivacy", "/page/member_card_info"}, {"WaonInfo", "/page/member_card_info"}};
        for (String[] p : pages) {
            bridge(a, "native://" + p[0]);
            Intent i = started();
            assertEquals(WaonPointWebviewActivity.class.getName(), i.getComponent().getClassName());
            // The command name is the assertion message, so a failure names the command.
            assertEquals(p[0], DOMAIN + "/api" + p[1], i.getStringExtra("urlKey"));
        }
        bridge(a, "native://WaonLogin");
        Intent login = started();
        assertNull(login.getStringExtra("urlKey"));
        // The login screen gets no page URL but asks the SDK to authenticate first.
        assertTrue(login.getBooleanExtra("needAuthenticationFlagKey", false));
        bridge(a, "native://WaonNewUser");
        Intent[] user = new Intent[1];
        // The new-user screen starts later, so the test polls until an intent appears; it must
        // carry a non-empty state.
        await(() -> (user[0] = started()) != null);
        assertEquals(WaonPointWebviewActivity.class.getName(), user[0].getComponent().getClassName());
        assertTrue(user[0].getStringExtra("state").length() > 0);
    }

    @Test
    public void waonLoginSuccessRunsWaonLogind() throws Exception {
        client();
        logIn();
        // One live access token for the card proves the code was exchanged.
        assertEquals(1, server.liveTokens(CARD));
    }

    @Test
    public void waonLoginWhenLoggedInRunsWaonLogindWithoutScreen() throws Exception {
        client();
        logIn();
        // Replaces the last script, so the await below sees a new logged-in call and not the one
        // from logIn.
        web(a).evaluateJavascript("other", null);
        bridge(a, "native://WaonLogin");
        await(() -> "javascript:$.waonLogind()".equals(js(a)));
        // Already logged in, WaonLogin must not open the SDK screen again.
        assertNull(started());
    }

    @Test
    public void waonMemberCheckRunsWaonWelciaMember() throws Exception {
        bridge(a, "native://WaonInit?code=M003");
        client();
        logIn();
        assertEquals("M003", bridge(a, "native://WaonMemberCheck"));
        // The member call must pass the stored id and a 13-digit barcode.
        await(() -> js(a).matches("javascript:\\$\\.waonWelciaMember\\('M003','\\d{13}'\\)"));
    }

    @Test
    public void waonLogoutRemovesCredential() throws Exception {
        client();
        logIn();
        bridge(a, "native://WaonLogout");
        // Logout ends the tokens on the server, which happens on another thread, so the test
        // polls.
        await(() -> server.liveTokens(CARD) == 0);
        Intent[] login = new Intent[1];
        // Retries WaonLogin until it opens the login screen again, since the logged-out state may
        // arrive later.
        await(() -> bridge(a, "native://WaonLogin") != null && (login[0] = started()) != null);
        assertEquals(WaonPointWebviewActivity.class.getName(), login[0].getComponent().getClassName());
    }

    @Test
    public void pageDiscontinueRunsWaonLogoutOnResume() throws Exception {
        client();
        // Discontinue is called on the page's bridge, as the SDK page would; the server then ends
        // every token of the member.
        logIn().discontinue();
        await(() -> server.liveTokens(CARD) == 0 && Const.WaonLogoutSuccess);
        main.pause().resume();
        // The resume after a discontinue runs the page's logout script and clears the success
        // flag.
        assertEquals("javascript:$.waonLogout()", js(a));
        assertFalse(Const.WaonLogoutSuccess);
    }

    @Test
    public void waonTabFetchesBarcodeThenLoadsTab() throws Exception {
        client();
        ViewGroup bar = a.findViewById(R.id.TabBar);
        // Child 6 of the tab bar is the WAON tab; before login it still loads the tab page.
        bar.getChildAt(6).performClick();
        await(() -> TAB.equals(loaded(a)));
        // The second tab click comes after a pause, so the next tab change is handled on its own.
        idleFor(1000);
        bar.getChildAt(0).performClick();
        logIn();
        idleFor(1000);
        bar.getChildAt(6).performClick();
        // After login the same tab loads the page and then runs the member call.
        await(() -> TAB.equals(loaded(a)) && js(a).startsWith("javascript:$.waonWelciaMember("));
    }

    @Test
    public void halfCardShownOnlyForWelciaMember() throws Exception {
        client();
        logIn();
        WebView half = a.findViewById(R.id.bottomWebView);
        bridge(a, "native://ReloadHarfCard");
        idleFor(100);
        // Before UpdateWelciaMember sets the flag, ReloadHarfCard must load nothing into the half
        // card view.
        assertNull(shadowOf(half).getLastLoadedUrl());
        bridge(a, "native://UpdateWelciaMember?code=true");
        bridge(a, "native://ReloadHarfCard");
        await(() -> a.findViewById(R.id.bottomSheetLayout).getVisibility() == View.VISIBLE);
        assertTrue(shadowOf(half).getLastLoadedUrl(),
                shadowOf(half).getLastLoadedUrl().matches("https://app\\.shop\\.example/app/waon/harf\\?reload=true&code=\\d{13}&point=0"));
    }

    @Test
    public void cookiesSavedOnPauseAfterWaonAndRestoredOnResume() throws Exception {
        client();
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie("https://app.shop.example", "s=1");
        cookies.setCookie("https://tsite.jp", "t=2");
        main.pause();
        // Before any WAON command, pausing stores an empty string for the app's cookies.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(a).getString("jaldeno", "x"));
        main.resume();
        bridge(a, "native://WaonCard");
        main.pause();
        // After a WAON command, pausing saves the app's cookie.
        assertEquals("s=1", PreferenceManager.getDefaultSharedPreferences(a).getString("jaldeno", ""));
        cookies.removeAllCookies(null);
        main.resume();
        assertEquals("s=1", cookies.getCookie("https://app.shop.example"));
        assertEquals("t=2", cookies.getCookie("https://tsite.jp"));
        // Resume puts both cookies back and leaves the second stored value empty.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(a).getString("tsite", "x"));
    }
}
