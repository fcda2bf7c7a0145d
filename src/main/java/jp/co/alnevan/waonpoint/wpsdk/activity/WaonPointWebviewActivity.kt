/*
 * Shows the SDK's pages in a WebView and, when needed, puts an OAuth authorisation-code login with
 * PKCE in front of them. onCreate reads the page, the flag and the state from the intent. It then
 * either loads the page with the API key header or calls authenticate. authenticate keeps a new
 * code verifier, and tokenIssue later sends that verifier with the page's code, so both must run
 * on the same instance and in that order.
 */
package jp.co.alnevan.waonpoint.wpsdk.activity

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Base64
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import jp.co.alnevan.waonpoint.wpsdk.R
import jp.co.alnevan.waonpoint.wpsdk.WaonPointClient
import jp.co.alnevan.waonpoint.wpsdk.callback.AuthEventCallback
import jp.co.alnevan.waonpoint.wpsdk.callback.internal.SimpleApiRequestCallback
import jp.co.alnevan.waonpoint.wpsdk.fragment.ConfirmDialogFragment
import jp.co.alnevan.waonpoint.wpsdk.model.DiscontinueResult
import jp.co.alnevan.waonpoint.wpsdk.utils.DownloadHelper
import jp.co.alnevan.waonpoint.wpsdk.web.ApiClient
import jp.co.alnevan.waonpoint.wpsdk.web.NativeMethods
import jp.co.alnevan.waonpoint.wpsdk.web.PkceHelper
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * The SDK's web screen. Started by WaonPointClient with the page (urlKey), whether the member must
 * authenticate first (needAuthenticationFlagKey), the licence's oauthData and the state of the
 * authorisation request.
 */
class WaonPointWebviewActivity : BrightControlActivity() {

    /**
     * The card authentication that opened this screen: the page reads cardInfo through
     * NativeMethods.getCardInfo and reports to callback.
     */
    data class AuthCardParam(val callback: AuthEventCallback, val cardInfo: String, val state: String)

    /**
     * Both are lateinit and assigned early in onCreate, so currentUrl and the other members that
     * use them fail if they are called before onCreate.
     */
    private lateinit var webView: WebView
    private lateinit var downloadHelper: DownloadHelper
    /**
     * Each authenticate call sets it and tokenIssue sends it. It must be the verifier whose S256
     * challenge went into the latest authorisation URL, so a later authenticate call replaces the
     * verifier that an earlier page's code was bound to.
     */
    private var codeVerifier: String? = null
    private var state: String? = null

    val currentUrl: String?
        get() = webView.url

    /**
     * The page asked for before authentication; loaded again once the token is issued.
     */
    var requestedUrl: String? = null
        private set

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wp_view)
        downloadHelper = DownloadHelper(this)
        webView = findViewById(R.id.wp_webview)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.addJavascriptInterface(NativeMethods(this), "NativeMethods")
        // Both error overloads are overridden because which one the system calls depends on the
        // Android version.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                ResetBrightnessOnPageStarted(this@WaonPointWebviewActivity)()
            }

            @Deprecated("Deprecated in Java")
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                ResetBrightnessOnReceivedErrorFirst(this@WaonPointWebviewActivity)()
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                ResetBrightnessOnReceivedErrorSecond(this@WaonPointWebviewActivity)()
            }
        }
        // Only the URL and the MIME type reach DownloadHelper; the user agent, content disposition
        // and length are dropped.
        webView.setDownloadListener { url, _, _, mimeType, _ -> downloadHelper.downloadRequest(url, mimeType) }

        // The intent's state wins, and the client's pending auth parameter supplies it otherwise;
        // with neither, the authorisation URL carries no state parameter.
        state = intent.getStringExtra("state") ?: WaonPointClient.wpClient.authParam?.state
        val url = intent.getStringExtra("urlKey")
        // A missing flag counts as true, and a missing URL also forces authentication, so a false
        // flag with no URL still calls authenticate(null) and no page is remembered.
        if (intent.getBooleanExtra("needAuthenticationFlagKey", true) || url == null) {
            authenticate(url)
        } else {
            loadPageWithApiHeader(url)
        }
    }

    override fun onDestroy() {
        // isFinishing is false when the activity is only recreated, for example on rotation, so
        // onPageClosed fires only when the screen really closes.
        if (isFinishing) {
            WaonPointClient.wpClient.pageEventCallback?.onPageClosed()
        }
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        downloadHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Hands the load to post rather than touching the WebView directly, because the WebView's
     * methods belong on the thread that created it.
     */
    fun loadUrl(url: String) = post { webView.loadUrl(url) }

    fun loadPageWithApiHeader(url: String) {
        // The extra headers go only with this request; links the page follows and resources it
        // loads are requested without them.
        webView.loadUrl(url, WaonPointClient.wpClient.apiKeyHeader.toHeaderMap())
    }

    /**
     * Opens the authorisation page (PKCE S256); the page then hands its code to tokenIssue.
     */
    fun authenticate(url: String?) {
        // Kept for reloading once the token exists; null when no page was asked for.
        requestedUrl = url
        val client = WaonPointClient.wpClient
        // A fresh verifier on each call; only its challenge goes out in the URL.
        val verifier = PkceHelper.generateCodeVerifier()
        codeVerifier = verifier
        // The client ID is the decoded oauthData up to the first colon, so the Base64 of
        // test-client, a colon and a secret yields test-client.
        val clientId = Base64.decode(intent.getStringExtra("oauthDataKey"), Base64.DEFAULT).toString(Charsets.UTF_8).split(":")[0]
        val authUrl = client.getApigeeUrl(R.string.page_authenticate).toHttpUrl().newBuilder()
            .addQueryParameter("response_type", "code")
            .addQueryParameter("client_id", clientId)
            .addQueryParameter("redirect_uri", getString(R.string.auth_redirect_url))
            .addQueryParameter("scope", client.getScope())
            .apply { state?.let { addQueryParameter("state", it) } }
            .addQueryParameter("code_challenge", PkceHelper.calcCodeChallenge(verifier))
            .addQueryParameter("code_challenge_method", "S256")
            .build().toString()
        webView.loadUrl(authUrl, client.apiKeyHeader.toHeaderMap())
    }

    /**
     * The Basic header reuses the intent's oauthData unchanged, since it is already the Base64 of
     * the ID and secret pair. The form body carries the verifier stored by authenticate, and the
     * result goes to TokenIssueCallback together with smartPhoneManagementId.
     */
    fun tokenIssue(authorizationCode: String, smartPhoneManagementId: String) {
        val client = WaonPointClient.wpClient
        client.apiClient.post(
            client.getApigeeUrl(R.string.api_token), mapOf("Authorization" to "Basic ${intent.getStringExtra("oauthDataKey")}"), null,
            "grant_type=authorization_code&code=$authorizationCode&redirect_uri=${getString(R.string.auth_redirect_url)}&code_verifier=$codeVerifier",
            ApiClient.ResponseType.TokenResponse, TokenIssueCallback(smartPhoneManagementId, this), "application/x-www-form-urlencoded"
        )
    }

    /**
     * The dialog and its action are built now, on the calling thread; only showing the dialog is
     * handed to post.
     */
    fun showResultDialog(message: String, buttonText: String, action: () -> Unit) =
        post(ShowResultDialog(ConfirmDialogFragment.newInstance(message, buttonText, action), this))

    fun discontinue() {
        WaonPointClient.wpClient.discontinueWebPage(object : SimpleApiRequestCallback<DiscontinueResult>() {
            // On success the page callback hears of it before the dialog appears; a failure only
            // shows the dialog and sends no page event.
            override fun onSuccess(response: DiscontinueResult) {
                WaonPointClient.wpClient.pageEventCallback?.onDiscontinueSuccess()
                showResultDialog(getString(R.string.message_discontinue_complete_title),
                    getString(R.string.message_discontinue_positive_button), CloseOnDiscontinueSuccess(this@WaonPointWebviewActivity))
            }

            override fun onFailure(message: String) {
                showResultDialog(getString(R.string.message_discontinue_failure_title),
                    getString(R.string.message_discontinue_positive_button), CloseOnDiscontinueFailure(this@WaonPointWebviewActivity))
            }
        })
    }

    /**
     * Drops the stored tokens (the smartPhoneManagementId stays) and authenticates again.
     */
    fun revokeCredential() {
        val client = WaonPointClient.wpClient
        // revokeOnlyToken's result decides the next step: true posts ReauthenticateAfterRevoke,
        // and false posts CloseAfterRevokeFailure.
        post(if (client.wpStorageManager.revokeOnlyToken(client.clubOrgMemberId)) ReauthenticateAfterRevoke(this) else CloseAfterRevokeFailure(this))
    }

    /**
     * Both error pages come from the app's assets through loadUrl, so they load without the API
     * key header.
     */
    fun loadOfflineErrorPage() = loadUrl("file:///android_asset/wp_offline_error.html")

    fun loadUnknownErrorPage() = loadUrl("file:///android_asset/wp_unknown_error.html")
}
