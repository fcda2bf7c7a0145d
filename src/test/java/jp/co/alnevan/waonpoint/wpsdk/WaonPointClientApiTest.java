/*
 * Runs WaonPointClient's calls under Robolectric against the server that WaonApiServer starts,
 * which is reset before each test and reached over real HTTP. Events turns every callback into an
 * event:message string in a queue. run hands a fresh Events to a call and waits for its first
 * event. await idles the main looper between polls so that work the SDK posts there can run. No
 * screen is drawn: startedWebScreen builds the activity from the next started intent, and
 * playAuthPage plays the authorisation page by hand and passes the code it gets to the bridge.
 */
package jp.co.alnevan.waonpoint.wpsdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.GregorianCalendar;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.alnevan.waonpoint.wpsdk.activity.WaonPointWebviewActivity;
import jp.co.alnevan.waonpoint.wpsdk.callback.AuthEventCallback;
import jp.co.alnevan.waonpoint.wpsdk.callback.PageEventCallback;
import jp.co.alnevan.waonpoint.wpsdk.callback.WebApiRequestCallback;
import jp.co.alnevan.waonpoint.wpsdk.exception.WaonPointClientInitializeException;
import jp.co.alnevan.waonpoint.wpsdk.model.AuthCardSummary;
import jp.co.alnevan.waonpoint.wpsdk.model.BarcodeInfo;
import jp.co.alnevan.waonpoint.wpsdk.model.CardData;
import jp.co.alnevan.waonpoint.wpsdk.model.DiscontinueResult;
import jp.co.alnevan.waonpoint.wpsdk.model.EncryptedResult;
import jp.co.alnevan.waonpoint.wpsdk.model.PointGrantUseResponse;
import jp.co.alnevan.waonpoint.wpsdk.model.PointInfo;
import jp.co.alnevan.waonpoint.wpsdk.model.Type;
import jp.co.alnevan.waonpoint.wpsdk.model.UserProperties;
import jp.co.alnevan.waonpoint.wpsdk.storage.WaonPointStorageManager;
import jp.co.alnevan.waonpoint.wpsdk.web.NativeMethods;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.FakeAndroidKeyStore;
import stubs.WaonApiServer;

/** The SDK's jobs through WaonPointClient, as the app calls them, against the WAON API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WaonPointClientApiTest {
    /**
     * The card and birth date that cardInfo seals. The last four digits of CARD reappear in the
     * masked summary, and BIRTH is the date that fetchUserProperties accepts.
     */
    private static final String CARD = "1234567890123456", BIRTH = "19900401";
    /**
     * A plain OkHttp client without the SDK's interceptor or cookie jar, so requests made as the
     * page would make them set the API key header themselves.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();
    private final Context context = RuntimeEnvironment.getApplication();
    private WaonApiServer server;
    private WaonPointClient client;
    /**
     * Set by playAuthPage from the screen it played. registrationMemberOpensWebScreenWithState
     * reads authUrl for its state, and pageRefreshesAccessToken reads webView for the bridge's
     * answer.
     */
    private WebView webView;
    private String authUrl;

    @Before
    public void setUp() throws Exception {
        // The key store is installed and the server reset before the member-1 client is built, so
        // each test starts from the same server state.
        FakeAndroidKeyStore.install();
        server = WaonApiServer.start();
        server.reset();
        client = newClient("member-1");
    }

    /**
     * A fetch that succeeds after signIn shows the token issued through the web screen was saved,
     * and the server then counts exactly one live token for the card.
     */
    @Test
    public void tokenIssueFromWebScreenSavesCredential() throws Exception {
        signIn(new Events<>());
        Events<Long> points = run(client::fetchWaonPoint);
        assertEquals("success", points.outcome);
        assertEquals(1, server.liveTokens(CARD));
    }

    /**
     * grant leaves 250 points, and the barcode reports that balance with a value of thirteen
     * digits.
     */
    @Test
    public void fetchBarcode() throws Exception {
        signIn(new Events<>());
        grant("250");
        Events<BarcodeInfo> barcode = run(client::fetchBarcode);
        assertEquals("success", barcode.outcome);
        assertEquals(250, barcode.value.getTotalPoint());
        assertTrue(barcode.value.getValue().matches("\\d{13}"));
    }

    /**
     * The same balance comes back both as a plain Long and inside PointInfo.
     */
    @Test
    public void fetchWaonPointAndPointInfo() throws Exception {
        signIn(new Events<>());
        grant("120");
        assertEquals(Long.valueOf(120), this.<Long>run(client::fetchWaonPoint).value);
        assertEquals(120, this.<PointInfo>run(client::fetchPointInfo).value.getTotalPoint());
    }

    @Test
    public void fetchUserPropertiesChecksBirthDate() throws Exception {
        signIn(new Events<>());
        server.setUserProperties(CARD, "female", "1000001");
        // GregorianCalendar counts months from zero, so this date equals BIRTH. The second call
        // differs only in the year, and the server refuses the mismatch as memberAuth:InputError.
        Events<UserProperties> ok = run(e -> client.fetchUserProperties(e, new GregorianCalendar(1990, 3, 1).getTime()));
        assertEquals("success", ok.outcome);
        assertEquals("1000001", ok.value.getZipCode());
        Events<UserProperties> wrong = run(e -> client.fetchUserProperties(e, new GregorianCalendar(1991, 3, 1).getTime()));
        assertEquals("memberAuth:InputError", wrong.outcome);
    }

    /**
     * Twelve asterisks followed by the last four digits of CARD; the auth date must be present.
     */
    @Test
    public void getAuthCardSummary() throws Exception {
        signIn(new Events<>());
        Events<AuthCardSummary> summary = run(client::getAuthCardSummary);
        assertEquals("success", summary.outcome);
        assertEquals("************3456", summary.value.getMaskedCardNumber());
        assertNotNull(summary.value.getAuthDate());
    }

    /**
     * A positive amount grants points and a negative one uses them. 0 + 100 gives 100, then 100 −
     * 30 gives 70. Using 500 out of 70 is refused, and the balance stays at 70.
     */
    @Test
    public void grantUseWaonPointChangesBalance() throws Exception {
        signIn(new Events<>());
        assertEquals(100, grant("100").value.getTotalPoint());
        assertEquals(70, grant("-30").value.getTotalPoint());
        assertEquals("memberAuth:InputError", grant("-500").outcome);
        assertEquals(Long.valueOf(70), this.<Long>run(client::fetchWaonPoint).value);
    }

    /**
     * Checks only that the sealed text is not blank and does not contain the plain card number.
     */
    @Test
    public void encryptSealsCardData() throws Exception {
        Events<EncryptedResult> sealed = run(e -> client.encrypt(e, new CardData(CARD, BIRTH)));
        assertEquals("success", sealed.outcome);
        assertFalse(sealed.value.getEncryptedCardInfo().isBlank());
        assertFalse(sealed.value.getEncryptedCardInfo().contains(CARD));
    }

    /**
     * policySkipFlag keeps its default here, unlike pageClosingWithReasonReachesAuthEventCallback,
     * and success arrives with no bridge call at all; the new token then works for a fetch.
     */
    @Test
    public void authenticateWithCardInfoThroughPolicyPage() throws Exception {
        String info = cardInfo(CARD);
        Events<Object> auth = run(e -> client.authenticate((AuthEventCallback) e, info));
        assertEquals("authenticated", auth.outcome);
        assertEquals("success", this.<Long>run(client::fetchWaonPoint).outcome);
    }

    /**
     * Blank encrypted info ends in onFailure with "invalid card info.". Cipher text that did not
     * come from encrypt reaches the server and comes back as onAuthFailure with InputError.
     */
    @Test
    public void authenticateWithCardInfoRefusesBadCard() throws Exception {
        Events<Object> blank = run(e -> client.authenticate((AuthEventCallback) e, "{\"encryptedCardInfo\":\"\"}"));
        assertEquals("failure:invalid card info.", blank.outcome);
        // Forty bytes in URL-safe Base64: well formed, but never produced by encrypt.
        String forged = "{\"encryptedCardInfo\":\"" + Base64.getUrlEncoder().encodeToString(new byte[40]) + "\"}";
        assertEquals("authFailure:InputError", run(e -> client.authenticate((AuthEventCallback) e, forged)).outcome);
    }

    /**
     * registrationMember opens the web screen with a state, and authenticate copies that state
     * into the authorisation URL.
     */
    @Test
    public void registrationMemberOpensWebScreenWithState() throws Exception {
        Events<Object> page = new Events<>();
        client.registrationMember(page);
        playAuthPage(page);
        assertNotNull(HttpUrl.get(authUrl).queryParameter("state"));
    }

    /**
     * With member-1 already signed in and the limit at 1, a new client for member-2 is refused,
     * and the message carries the limit.
     */
    @Test
    public void registrationMemberRefusedOverAuthLimit() throws Exception {
        signIn(new Events<>());
        server.authLimitNumber = 1;
        client = newClient("member-2");
        assertEquals("authLimit:auth limit over. limit is 1", run(e -> client.registrationMember((PageEventCallback) e)).outcome);
    }

    /**
     * Once the server expires the access token, the client must refresh it and repeat the fetch;
     * getting 40 back proves the retry reached the server.
     */
    @Test
    public void expiredAccessTokenIsRefreshedAndRetried() throws Exception {
        signIn(new Events<>());
        grant("40");
        server.expireAccessTokens();
        assertEquals(Long.valueOf(40), this.<Long>run(client::fetchWaonPoint).value);
    }

    /**
     * After withdrawal the fetch reports the discontinued status, and the server keeps no token
     * for the card. A second fetch then finds no stored credential at all.
     */
    @Test
    public void withdrawnMemberIsDiscontinued() throws Exception {
        signIn(new Events<>());
        server.withdraw(CARD);
        assertEquals("memberStatus:discontinued", this.<Long>run(client::fetchWaonPoint).outcome);
        assertEquals(0, server.liveTokens(CARD));
        assertEquals("token:can't load credentials.", this.<Long>run(client::fetchWaonPoint).outcome);
    }

    /**
     * The bridge refreshes on behalf of the page, with the key and the success and error callback
     * names that the page would pass.
     */
    @Test
    public void pageRefreshesAccessToken() throws Exception {
        NativeMethods bridge = signIn(new Events<>());
        server.expireAccessTokens();
        bridge.refreshAccessToken("key", "done", "failed");
        // The answer is a javascript: URL that calls the named success callback with the key and a
        // JSON access token; group 1 captures the token.
        Pattern js = Pattern.compile("^javascript:var callback = done; callback\\('key','\\{\"accessToken\":\"([^\"]+)\"\\}'\\);$");
        await(() -> js.matcher(String.valueOf(shadowOf(webView).getLastLoadedUrl())).matches());
        Matcher m = js.matcher(shadowOf(webView).getLastLoadedUrl());
        assertTrue(m.matches());
        // The direct request carries the token from the bridge's answer, so a 200 proves that the
        // server accepts the refreshed token.
        try (Response r = HTTP.newCall(new Request.Builder().url(context.getString(R.string.domain) + "/apigee/v1/point")
                .header("X-WP-API-KEY", "lic=page;").header("Authorization", "Bearer " + m.group(1)).build()).execute()) {
            assertEquals(200, r.code());
        }
    }

    /**
     * A refresh that fails after another screen has removed the stored tokens must lead the screen
     * back to the authorisation page rather than closing it.
     */
    @Test
    public void pageRefreshAfterTokensRevokedElsewhereAuthenticatesAgain() throws Exception {
        signIn(new Events<>());
        client.showBarcode(new Events<>());
        Screen screen = startedWebScreen();
        server.reset(); // the gateway no longer knows the refresh token
        synchronized (server) { // holds the gateway's answer until another screen has revoked the tokens
            screen.bridge.refreshAccessToken("key", "done", "failed");
            new WaonPointStorageManager(context, "8113", new Gson()).revokeOnlyToken("member-1");
        }
        // Success means the screen has moved on to the authorisation URL.
        await(() -> String.valueOf(shadowOf(screen.webView).getLastLoadedUrl()).contains("/apigee/oauth/authorize?"));
    }

    /**
     * A code that the server rejects at token issue ends in onFailure for the caller and finishes
     * the screen.
     */
    @Test
    public void expiredAuthorizationCodeFailsAndClosesScreen() throws Exception {
        Events<Object> page = new Events<>();
        client.authenticate(page);
        Screen screen = startedWebScreen();
        screen.bridge.setAuthorizationCode("{\"authorizationCode\":\"expired\",\"smartPhoneManagementId\":\"spm-1\"}");
        assertTrue(page.next().startsWith("failure:"));
        assertTrue(screen.activity.isFinishing());
    }

    /**
     * After expiry the quit needs a refresh, which this rebuilt client cannot get, so the screen
     * that opens shows the authorisation page.
     */
    @Test
    public void memberQuitWithRejectedTokenAuthenticatesAgain() throws Exception {
        signIn(new Events<>());
        server.expireAccessTokens();
        // The Base64 of the client ID with nothing after the colon, so the Basic credentials hold
        // no secret.
        String noSecret = Base64.getEncoder().encodeToString("test-client:".getBytes(StandardCharsets.UTF_8));
        client = new WaonPointClient(context, "{\"licPart\":\"test\",\"scope\":\"point\",\"oauthData\":\"" + noSecret + "\"}", "8113", "member-1");
        client.clubOrgMemberQuit(new Events<>()); // the gateway refuses this client's refresh
        assertTrue(shadowOf(startedWebScreen().webView).getLastLoadedUrl().contains("/apigee/oauth/authorize?"));
    }

    /**
     * Ends as Type.deleted with no token left on the server, and the next call finds no stored
     * credential.
     */
    @Test
    public void discontinueDeletesCredentialAndRevokesToken() throws Exception {
        signIn(new Events<>());
        Events<DiscontinueResult> done = run(client::discontinue);
        assertEquals("success", done.outcome);
        assertEquals(Type.deleted, done.value.getType());
        assertEquals(0, server.liveTokens(CARD));
        assertEquals("token:can't load credentials.", this.<BarcodeInfo>run(client::fetchBarcode).outcome);
    }

    /**
     * Same outcome as discontinue: Type.deleted, no live token, and no stored credential
     * afterwards.
     */
    @Test
    public void clubOrgMemberQuit() throws Exception {
        signIn(new Events<>());
        Events<DiscontinueResult> done = run(client::clubOrgMemberQuit);
        assertEquals("success", done.outcome);
        assertEquals(Type.deleted, done.value.getType());
        assertEquals(0, server.liveTokens(CARD));
        assertEquals("token:can't load credentials.", this.<BarcodeInfo>run(client::fetchBarcode).outcome);
    }

    /**
     * The bridge's discontinue reaches the page callback as onDiscontinueSuccess; the dialog that
     * follows is never clicked, and the server ends with no token for the card.
     */
    @Test
    public void pageDiscontinueReachesOnDiscontinueSuccess() throws Exception {
        Events<Object> page = new Events<>();
        signIn(page).discontinue();
        assertEquals("discontinued", page.next());
        assertEquals(0, server.liveTokens(CARD));
    }

    /**
     * Two clients for the same member must build identical headers, so the hardware fields stay
     * stable across instances. Non-JSON licence text, a member ID with two-byte characters and
     * creation off the main thread each throw with their own message.
     */
    @Test
    public void clientCreationBuildsApiKeyHeaderAndRefusesBadInput() throws Exception {
        String first = apiKeyOfPolicyPage(client), again = apiKeyOfPolicyPage(newClient("member-1"));
        assertTrue(first, first.matches("lic=test;sdk=[^;]+;scope=point;hwid=[^;]+;hwname=[^;]+;club=8113;clubmember=member-1;"));
        assertEquals(first, again);
        assertRefused("licence file syntax error", () -> new WaonPointClient(context, "not json", "8113", "m"));
        assertRefused("parameter contain two byte character", () -> newClient("会員"));
        Exception[] offMain = new Exception[1];
        // The exception is caught inside the thread and handed out through the array, because a
        // Java lambda can only write to an element of an effectively final array.
        Thread thread = new Thread(() -> offMain[0] = refusal(() -> newClient("member-1")));
        thread.start();
        thread.join();
        assertEquals("call only from main thread", offMain[0].getMessage());
    }

    /**
     * Without its query the URL must be the authorisation endpoint under the configured domain,
     * and client_id comes from newClient's oauthData.
     */
    @Test
    public void authenticateOpensAuthorisationPageWithPkce() throws Exception {
        client.authenticate(new Events<>());
        HttpUrl url = HttpUrl.get(shadowOf(startedWebScreen().webView).getLastLoadedUrl());
        assertEquals(context.getString(R.string.domain) + "/apigee/oauth/authorize", url.newBuilder().query(null).build().toString());
        assertEquals("code", url.queryParameter("response_type"));
        assertEquals("test-client", url.queryParameter("client_id"));
        assertEquals("S256", url.queryParameter("code_challenge_method"));
        // An S256 challenge is the unpadded URL-safe Base64 of a 32-byte SHA-256 digest: 32 bytes
        // give 44 characters with one pad, so 43 without it.
        assertTrue(url.queryParameter("code_challenge").matches("[A-Za-z0-9_-]{43}"));
    }

    /**
     * Without a token, showBarcode opens the authorisation page. After signIn it loads the barcode
     * page directly with the licence's API key header, and authenticate refuses to run again.
     */
    @Test
    public void pageScreenNeedsTokenOrAuthenticatesFirst() throws Exception {
        client.showBarcode(new Events<>());
        assertTrue(shadowOf(startedWebScreen().webView).getLastLoadedUrl().contains("/apigee/oauth/authorize?"));
        signIn(new Events<>());
        client.showBarcode(new Events<>());
        WebView page = startedWebScreen().webView;
        assertEquals(context.getString(R.string.domain) + "/api/page/barcode", shadowOf(page).getLastLoadedUrl());
        assertTrue(shadowOf(page).getLastAdditionalHttpHeaders().get("X-WP-API-KEY").startsWith("lic=test;"));
        Events<Object> again = new Events<>();
        client.authenticate(again);
        assertEquals("failure:already have token", again.next());
    }

    @Test
    public void pageBridgeGivesCredentialsKeepsPolicyDateAndRevokes() throws Exception {
        signIn(new Events<>());
        client.showBarcode(new Events<>());
        Screen screen = startedWebScreen();
        screen.bridge.getCredentials("key", "cb", "err");
        shadowOf(getMainLooper()).idle();
        assertTrue(shadowOf(screen.webView).getLastLoadedUrl().matches("javascript:var callback = cb; callback\\('key','\\{\"accessToken\":\"[^\"]+\",\"apiKey\":\"lic\\\\u003dtest;.*\"smartPhoneManagementId\":\"spm-.*"));
        // The date set through the bridge must appear in the next API key header as a policy
        // field.
        screen.bridge.setPolicyAgreedDate("{\"policyAgreedDate\":\"20261201\"}");
        assertTrue(apiKeyOfPolicyPage(client).contains(";policy=20261201;"));
        // Revoking both sends the screen to the authorisation page and leaves no credential, as
        // the later fetchBarcode shows.
        screen.bridge.revokeCredential();
        shadowOf(getMainLooper()).idle();
        assertTrue(shadowOf(screen.webView).getLastLoadedUrl().contains("/apigee/oauth/authorize?"));
        assertEquals("token:can't load credentials.", this.<BarcodeInfo>run(client::fetchBarcode).outcome);
    }

    /**
     * The download listener is called as the WebView would call it, and the file must end up in
     * Downloads under the URL's file name with the served bytes.
     */
    @Test
    public void pageDownloadIsSavedInDownloads() throws Exception {
        // Port 0 lets the system pick a free port, which files.getAddress() reports; the handler
        // answers with the four bytes of "%PDF".
        HttpServer files = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        files.createContext("/policy.pdf", ex -> { ex.sendResponseHeaders(200, 4); ex.getResponseBody().write("%PDF".getBytes()); ex.close(); });
        files.start();
        client.showPolicy(new Events<>());
        Screen screen = startedWebScreen();
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Captures whatever is written to the Downloads row with ID 1, the first row inserted in
        // this test.
        shadowOf(context.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), saved);
        shadowOf(screen.webView).getDownloadListener().onDownloadStart(
                "http://localhost:" + files.getAddress().getPort() + "/policy.pdf", "agent", "attachment", "application/pdf", 4);
        // The success toast marks the end of the download, so the server is stopped only after it
        // appears.
        await(() -> context.getString(R.string.message_download_success).equals(ShadowToast.getTextOfLatestToast()));
        files.stop(0);
        assertEquals("%PDF", saved.toString());
        assertEquals("policy.pdf", shadowOf(context.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString("_display_name"));
    }

    /**
     * With policySkipFlag false, the card authentication opens the web screen. closeWebView with
     * errorType invalidStatus must reach onInvalidMemberStatus with its message and finish the
     * screen.
     */
    @Test
    public void pageClosingWithReasonReachesAuthEventCallback() throws Exception {
        server.policySkipFlag = false;
        String info = cardInfo(CARD);
        Events<Object> auth = new Events<>();
        client.authenticate((AuthEventCallback) auth, info);
        Screen screen = startedWebScreen();
        screen.bridge.getCardInfo("key", "cb", "err");
        shadowOf(getMainLooper()).idle();
        // getCardInfo's answer passes the sealed info first and the API key second, which begins
        // with the licence part that newClient set.
        assertTrue(shadowOf(screen.webView).getLastLoadedUrl().startsWith("javascript:var callback = cb; callback('key','" + info + "','lic=test;"));
        screen.bridge.closeWebView("{\"errorType\":\"invalidStatus\",\"message\":\"stopped card\"}");
        assertEquals("invalidStatus:stopped card", auth.next());
        assertTrue(screen.activity.isFinishing());
    }

    /**
     * Timeline: brightness goes to 1.0 at 0 s. The second request at 2 s moves the end from 3 s to
     * 5 s, so at 4 s it is still 1.0, and at 6 s it is back to the earlier value.
     */
    @Test
    public void increaseBrightnessUntilTimerRestoresIt() throws Exception {
        client.showPolicy(new Events<>());
        Screen screen = startedWebScreen();
        float before = screen.activity.getWindow().getAttributes().screenBrightness;
        screen.bridge.increaseBrightness("{\"durationMilliSec\":3000}");
        shadowOf(getMainLooper()).idle();
        assertEquals(1.0f, screen.activity.getWindow().getAttributes().screenBrightness, 0f);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        screen.bridge.increaseBrightness("{\"durationMilliSec\":3000}"); // a second call restarts the duration
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1.0f, screen.activity.getWindow().getAttributes().screenBrightness, 0f);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(before, screen.activity.getWindow().getAttributes().screenBrightness, 0f);
    }

    /**
     * The licence's oauthData is the Base64 of test-client, a colon and the secret, so
     * authenticate extracts test-client as client_id.
     */
    private WaonPointClient newClient(String member) throws Exception {
        String oauth = Base64.getEncoder().encodeToString("test-client:secret".getBytes(StandardCharsets.UTF_8));
        return new WaonPointClient(context, "{\"licPart\":\"test\",\"scope\":\"point\",\"oauthData\":\"" + oauth + "\"}", "8113", member);
    }

    /**
     * The returned bridge belongs to the screen that authenticate opened, and the page's
     * authentication event has already been consumed.
     */
    private NativeMethods signIn(Events<?> page) throws Exception {
        client.authenticate(page);
        return playAuthPage(page);
    }

    /** Does what the authorisation page would in the web screen the client started; returns its bridge. */
    private NativeMethods playAuthPage(Events<?> page) throws Exception {
        Screen screen = startedWebScreen();
        webView = screen.webView;
        // The last URL that the screen loaded is the authorisation URL that authenticate built.
        authUrl = shadowOf(webView).getLastLoadedUrl();
        // The page HTML is fetched directly rather than through the WebView, and it must contain
        // the CSRF meta tag.
        String html = http(new Request.Builder().url(authUrl));
        Matcher csrf = Pattern.compile("name=\"_csrf\" content=\"(.+)\"").matcher(html);
        assertTrue(csrf.find());
        // The state is forwarded only when the URL has one, as it does after registrationMember.
        String state = HttpUrl.get(authUrl).queryParameter("state");
        // Posting the sealed card info as the page would returns the JSON code that
        // setAuthorizationCode takes.
        String code = http(new Request.Builder()
                .url(context.getString(R.string.domain) + "/api/v1/auth/card_info" + (state == null ? "" : "?state=" + state))
                .header("X-WP-API-KEY", "lic=page;").header(WaonApiServer.CSRF_HEADER, csrf.group(1))
                .post(RequestBody.create(cardInfo(CARD), MediaType.get("application/json"))));
        // The bridge then runs token issue, and authentication success must be the next event.
        screen.bridge.setAuthorizationCode(code);
        assertEquals("authenticated", page.next());
        return screen.bridge;
    }

    /**
     * showPolicy opens a screen whose first load carries the API key header; the shadow keeps the
     * headers of that load.
     */
    private String apiKeyOfPolicyPage(WaonPointClient c) throws Exception {
        c.showPolicy(new Events<>());
        return shadowOf(startedWebScreen().webView).getLastAdditionalHttpHeaders().get("X-WP-API-KEY");
    }

    private interface Creation { void run() throws Exception; }

    /**
     * Returns the thrown exception, or null when creation succeeds.
     */
    private static Exception refusal(Creation creation) {
        try {
            creation.run();
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    /**
     * A null result fails the instanceof check, so a creation that does not throw fails here too.
     */
    private static void assertRefused(String message, Creation creation) {
        Exception e = refusal(creation);
        assertTrue(e instanceof WaonPointClientInitializeException);
        assertEquals(message, e.getMessage());
    }

    /** The SDK's web screen that the client started, built as the phone would. */
    private Screen startedWebScreen() throws Exception {
        Intent[] started = new Intent[1];
        // Waits until the client has started an activity. setup then runs it through create, start
        // and resume, so the loads in onCreate happen here.
        await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return new Screen(Robolectric.buildActivity(WaonPointWebviewActivity.class, started[0]).setup().get());
    }

    /**
     * Gives tests the activity, its WebView and the bridge registered as NativeMethods, so they
     * can call the bridge as page script would.
     */
    private static final class Screen {
        final WaonPointWebviewActivity activity;
        final WebView webView;
        final NativeMethods bridge;

        Screen(WaonPointWebviewActivity activity) {
            this.activity = activity;
            webView = activity.findViewById(R.id.wp_webview);
            bridge = (NativeMethods) shadowOf(webView).getJavascriptInterface("NativeMethods");
        }
    }

    /**
     * Seals the given card with BIRTH through encrypt and wraps the result in the JSON form that
     * authenticate takes.
     */
    private String cardInfo(String card) throws Exception {
        Events<EncryptedResult> sealed = run(e -> client.encrypt(e, new CardData(card, BIRTH)));
        assertEquals("success", sealed.outcome);
        return "{\"encryptedCardInfo\":\"" + sealed.value.getEncryptedCardInfo() + "\"}";
    }

    private Events<PointGrantUseResponse> grant(String amount) throws Exception {
        return run(e -> client.grantUseWaonPoint(amount, "signed-by-shop", e));
    }

    private static String http(Request.Builder request) throws IOException {
        // try-with-resources closes the response after its body has been read.
        try (Response r = HTTP.newCall(request.build()).execute()) {
            return r.body().string();
        }
    }

    /**
     * Only the first event is taken. Later events stay in the queue, where next can still read
     * them.
     */
    private <T> Events<T> run(Consumer<Events<T>> call) throws InterruptedException {
        Events<T> events = new Events<>();
        call.accept(events);
        events.outcome = events.next();
        return events;
    }

    /** Idles the main looper (where the SDK posts) until the condition holds, for at most 5 s. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // 100 rounds of 50 ms make the 5 s limit. Each round idles first, so work posted since
            // the previous round runs before the check.
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** Records every callback of the SDK as "event:message"; OkHttp delivers them on its threads. */
    static final class Events<T> implements WebApiRequestCallback<T>, PageEventCallback, AuthEventCallback {
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        /**
         * Volatile because OkHttp threads write it and the test thread reads it.
         */
        volatile T value;
        String outcome;

        /**
         * Polls through await, so it also idles the main looper and fails with a timeout when no
         * event comes.
         */
        String next() throws InterruptedException {
            String[] event = new String[1];
            await(() -> (event[0] = queue.poll()) != null);
            return event[0];
        }

        /**
         * value is stored before the event is queued, so a reader that sees success also sees the
         * response.
         */
        @Override public void onSuccess(T response) { value = response; queue.add("success"); }
        @Override public void onFailure(String m) { queue.add("failure:" + m); }
        @Override public void onConnectionFailure(String m) { queue.add("connection:" + m); }
        @Override public void onMemberAuthenticationFailure(String m) { queue.add("memberAuth:" + m); }
        @Override public void onMemberStatusValidationFailure(String m) { queue.add("memberStatus:" + m); }
        @Override public void onTokenValidationFailure(String m) { queue.add("token:" + m); }
        @Override public void onAppValidationFailure(String m) { queue.add("appValidation:" + m); }
        @Override public void onPageClosed() { queue.add("closed"); }
        @Override public void onAuthLimitFailure(String m) { queue.add("authLimit:" + m); }
        @Override public void onAuthenticationSuccess() { queue.add("authenticated"); }
        @Override public void onDiscontinueSuccess() { queue.add("discontinued"); }
        @Override public void onAuthFailure(String m) { queue.add("authFailure:" + m); }
        @Override public void onAuthCanceled(String m) { queue.add("canceled:" + m); }
        @Override public void onCardInfoExpired(String m) { queue.add("cardInfoExpired:" + m); }
        @Override public void onInvalidMemberStatus(String m) { queue.add("invalidStatus:" + m); }
        @Override public void onEmptyMemberProperties(String m) { queue.add("emptyProperties:" + m); }
    }
}
