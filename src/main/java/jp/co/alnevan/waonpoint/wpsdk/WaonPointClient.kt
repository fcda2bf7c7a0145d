/*
 * Connects an Android app to a points service through one client, which must be built on the main
 * thread from licence JSON and club IDs. Construction parses the licence, prepares storage for the
 * member, and builds an API-key header that is handed to a network interceptor. The constructor
 * then makes the new client the companion instance. Most public methods run inside
 * tryWithCallback, so synchronous exceptions become an onFailure call. They check the stored
 * credential and then either call an endpoint with a Bearer token or open
 * WaonPointWebviewActivity, with the callback held in fields. Card sign-in calls check_app, then
 * opens either the web view or a direct chain of policy page, card post and token exchange. Ending
 * membership tells the API foundation, deletes the local credential and revokes the token.
 */
package jp.co.alnevan.waonpoint.wpsdk

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.io.IOException
import java.net.URLEncoder
import java.security.InvalidAlgorithmParameterException
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.cert.CertificateException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import jp.co.alnevan.waonpoint.wpsdk.activity.WaonPointWebviewActivity
import jp.co.alnevan.waonpoint.wpsdk.callback.AuthEventCallback
import jp.co.alnevan.waonpoint.wpsdk.callback.PageEventCallback
import jp.co.alnevan.waonpoint.wpsdk.callback.WebApiRequestCallback
import jp.co.alnevan.waonpoint.wpsdk.callback.base.WaonPointClientCallback
import jp.co.alnevan.waonpoint.wpsdk.callback.internal.DiscontinueCallback
import jp.co.alnevan.waonpoint.wpsdk.callback.internal.InternalAuthEventCallback
import jp.co.alnevan.waonpoint.wpsdk.callback.internal.InternalPageEventCallback
import jp.co.alnevan.waonpoint.wpsdk.callback.internal.InternalWebApiCallback
import jp.co.alnevan.waonpoint.wpsdk.callback.internal.SimpleApiRequestCallback
import jp.co.alnevan.waonpoint.wpsdk.callback.internal.SimplePageEventCallback
import jp.co.alnevan.waonpoint.wpsdk.exception.WaonPointClientInitializeException
import jp.co.alnevan.waonpoint.wpsdk.log.LogUtil
import jp.co.alnevan.waonpoint.wpsdk.model.ApiResponse
import jp.co.alnevan.waonpoint.wpsdk.model.AuthCardSummary
import jp.co.alnevan.waonpoint.wpsdk.model.BarcodeInfo
import jp.co.alnevan.waonpoint.wpsdk.model.CardData
import jp.co.alnevan.waonpoint.wpsdk.model.DiscontinueResult
import jp.co.alnevan.waonpoint.wpsdk.model.EncryptedResult
import jp.co.alnevan.waonpoint.wpsdk.model.PointGrantUseResponse
import jp.co.alnevan.waonpoint.wpsdk.model.PointInfo
import jp.co.alnevan.waonpoint.wpsdk.model.Type
import jp.co.alnevan.waonpoint.wpsdk.model.UserProperties
import jp.co.alnevan.waonpoint.wpsdk.model.internal.AppCheckResponse
import jp.co.alnevan.waonpoint.wpsdk.model.internal.CardAuthResponse
import jp.co.alnevan.waonpoint.wpsdk.model.internal.CardInfo
import jp.co.alnevan.waonpoint.wpsdk.model.internal.Credential
import jp.co.alnevan.waonpoint.wpsdk.model.internal.Licence
import jp.co.alnevan.waonpoint.wpsdk.model.internal.TokenResponse
import jp.co.alnevan.waonpoint.wpsdk.storage.WaonPointStorageManager
import jp.co.alnevan.waonpoint.wpsdk.web.ApiClient
import jp.co.alnevan.waonpoint.wpsdk.web.PkceHelper
import jp.co.alnevan.waonpoint.wpsdk.web.cookie.WpCookieJar
import jp.co.alnevan.waonpoint.wpsdk.web.interceptor.HttpHeaderWritingInterceptor
import jp.co.alnevan.waonpoint.wpsdk.web.request.ApiKeyHeader
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Response

class WaonPointClient @JvmOverloads @Throws(
    WaonPointClientInitializeException::class, IOException::class, InvalidAlgorithmParameterException::class,
    KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class,
    NoSuchProviderException::class, CertificateException::class
) constructor(
    context: Context, licenceData: String, private val clubOrgId: String,
    internal val clubOrgMemberId: String? = null
) {

    companion object {
        /**
         * Holds the most recently constructed client and is set only when a constructor finishes
         * without throwing.
         */
        internal var instance: WaonPointClient? = null

        private const val SDK_VERSION = "1.6.7a"
        /**
         * Uses !!, so reading wpClient before any client has been built throws
         * NullPointerException.
         */
        internal val wpClient get() = instance!!

        /**
         * Yields null when no client exists. Inside this class, an unqualified loadCredential()
         * call resolves to the private member function instead, which reads this client's own
         * storage and member ID.
         */
        internal fun loadCredential() = instance?.let { it.wpStorageManager.loadCredential(it.clubOrgMemberId) }
    }

    /**
     * Both fields are overwritten by each showWaonPointWebView call just before the activity
     * starts. A second page request made before the first finishes therefore replaces the first
     * callback and card parameters.
     */
    internal var pageEventCallback: PageEventCallback? = null
    internal var authParam: WaonPointWebviewActivity.AuthCardParam? = null

    private val appContext: Context = context.applicationContext
    private val gson = Gson()
    /**
     * Each base path is a string-resource template filled with the domain resource. getApiUrl and
     * getApigeeUrl append an endpoint path resource to these values, so the domain is written in
     * one place.
     */
    private val apigeeBasePath: String = String.format(appContext.resources.getString(R.string.base_path_apigee), appContext.resources.getString(R.string.domain))
    private val apiFoundationBasePath: String = String.format(appContext.resources.getString(R.string.base_path_api_foundation), appContext.resources.getString(R.string.domain))

    private val licence: Licence

    internal val wpStorageManager: WaonPointStorageManager

    internal val apiKeyHeader: ApiKeyHeader
    internal val apiClient: ApiClient

    init {
        LogUtil.debug("init: club=${LogUtil.mask(clubOrgId)} member=${LogUtil.mask(clubOrgMemberId)}")

        // Compares the current thread with the main looper's thread. A call from a background
        // thread throws before any parsing or storage work starts.
        if (Thread.currentThread() != appContext.mainLooper.thread) {
            throw WaonPointClientInitializeException("call only from main thread")
        }

        // A null member ID passes this check. Any value whose encoded length differs from its char
        // length is rejected; see isContainTwoByteCharacter.
        if (isContainTwoByteCharacter(licenceData) || isContainTwoByteCharacter(clubOrgId) || isContainTwoByteCharacter(clubOrgMemberId)) {
            throw WaonPointClientInitializeException("parameter contain two byte character")
        }

        try {
            // Any exception from Gson or from copy() becomes WaonPointClientInitializeException
            // with a fixed message, and the original cause is not attached.
            licence = gson.fromJson(licenceData, Licence::class.java).copy()
        } catch (e: Exception) {
            throw WaonPointClientInitializeException("licence file syntax error")
        }

        // Must come before the header builder, because getHardWearId and loadPolicyAgreedDate both
        // read and write through this storage manager.
        wpStorageManager = WaonPointStorageManager(appContext, clubOrgId, gson)

        // Built once and kept as a field. updatePolicyAgreedDate later changes this same object
        // and passes it to apiClient again.
        apiKeyHeader = ApiKeyHeader.Builder()
            .license(licence.licPart)
            .sdkVersion(SDK_VERSION)
            .hardWareID(getHardWearId())
            .hardWareName(Build.MODEL)
            .policyAgreedDate(wpStorageManager.loadPolicyAgreedDate(clubOrgMemberId))
            .clubOrgId(clubOrgId)
            .clubOrgMemberId(clubOrgMemberId)
            .scope(licence.scope)
            .build()
        // The interceptor receives the same apiKeyHeader object, and WpCookieJar keeps cookies
        // across this client's requests. The connect timeout is 70 seconds; read and write
        // timeouts stay at OkHttp's defaults.
        val httpClient = OkHttpClient.Builder()
            .addNetworkInterceptor(HttpHeaderWritingInterceptor(apiKeyHeader))
            .cookieJar(WpCookieJar())
            .connectTimeout(70L, TimeUnit.SECONDS)
            .build()
        apiClient = ApiClient(httpClient, gson)

        // Assigned last, so a constructor that throws leaves any earlier instance in place. Each
        // successful construction replaces the instance that wpClient and the companion
        // loadCredential use.
        instance = this
    }

    /**
     * Opens the sign-in web view. With no page URL, showWaonPointWebView treats the call as
     * authentication and fails with "already have token" when an access token is already stored.
     */
    fun authenticate(callback: PageEventCallback) {
        val internalCallback = InternalPageEventCallback(callback)
        tryWithCallback(internalCallback, "unhandled error.") {
            LogUtil.debug("authenticate")
            showWaonPointWebView(internalCallback)
        }
    }

    /**
     * Card authentication runs in stages. It parses and validates the card JSON, refuses if a
     * token is stored, and asks check_app for the app's settings. It then either opens the web
     * view with AuthCardParam or, when policySkipFlag is true, runs the policy page, card post and
     * token exchange without a web view.
     */
    fun authenticate(callback: AuthEventCallback, cardInfo: String) {
        val internalCallback = InternalAuthEventCallback(callback)
        tryWithCallback(internalCallback, "unhandled error.") {
            LogUtil.debug("authenticate with cardInfo")
            try {
                // The return statements here and below leave authenticate itself, not only the
                // lambda, because tryWithCallback is inline.
                val cardInfoObject = gson.fromJson(cardInfo, CardInfo::class.java)
                if (!cardInfoObject.isValid()) {
                    internalCallback.onFailure("invalid card info.")
                    return
                }
            } catch (e: JsonSyntaxException) {
                internalCallback.onFailure("invalid card info.")
                return
            }

            if (loadCredential()?.accessToken != null) {
                internalCallback.onFailure("already have token")
                return
            }

            // smartPhoneManagementId is sent as a query parameter only when the stored credential
            // has one. Otherwise the query map is null.
            apiClient.get(getApiUrl(R.string.check_app), null, loadCredential()?.smartPhoneManagementId?.let { mapOf("smartPhoneManagementId" to it) }, ApiClient.ResponseType.AppCheckResponse, object : SimpleApiRequestCallback<AppCheckResponse>() {
                override fun onSuccess(response: AppCheckResponse) {
                    // Cooperation type 1 requires a member ID and type 2 forbids one; any other
                    // value skips both checks. A mismatch ends the flow with
                    // onAppValidationFailure.
                    if (response.clubOrgCooperationType == 1 && !apiKeyHeader.hasClubOrgMemberId()) {
                        internalCallback.onAppValidationFailure("need clubOrgMemberId.")
                        return
                    }
                    if (response.clubOrgCooperationType == 2 && apiKeyHeader.hasClubOrgMemberId()) {
                        internalCallback.onAppValidationFailure("do not need clubOrgMemberId.")
                        return
                    }
                    // wpClient is the most recently constructed client, which need not be
                    // this one.
                    if (wpClient.wpStorageManager.checkAuthLimit(apiKeyHeader.clubOrgMemberId, response.authLimitNumber).not()) {
                        internalCallback.onAuthLimitFailure("auth limit over. limit is ${response.authLimitNumber}")
                        return
                    }

                    // policySkipFlag is compared with true, so only an explicit true takes the
                    // direct route. False or null opens the web view with the card info and the
                    // server's state.
                    if (response.policySkipFlag == true) {
                        requestPolicyPage(internalCallback, response.state, cardInfo)
                    } else {
                        showWaonPointWebView(internalCallback, authParam = WaonPointWebviewActivity.AuthCardParam(internalCallback, cardInfo, response.state))
                    }

                }

                override fun onConnectionFailure(message: String) {
                    internalCallback.onConnectionFailure(message)
                }

                override fun onAppValidationFailure(message: String) {
                    internalCallback.onAppValidationFailure(message)
                }

                override fun onFailure(message: String) {
                    internalCallback.onFailure(message)
                }
            })
        }
    }

    /**
     * Posts the card data as JSON with Basic auth from the licence and forwards each outcome
     * unchanged. Like card authentication, it refuses when an access token is already stored.
     */
    fun encrypt(callback: WebApiRequestCallback<EncryptedResult>, cardData: CardData) {
        val internalCallback = InternalWebApiCallback(callback)
        tryWithCallback(internalCallback, "unhandled error.") {
            LogUtil.debug("authenticate with encrypt")

            if (cardData.isValid().not()) {
                internalCallback.onFailure("invalid card data.")
                return
            }

            if (loadCredential()?.accessToken != null) {
                internalCallback.onFailure("already have token")
                return
            }

            // The final argument sets the content type to JSON for the body produced by
            // cardData.toJSONString().
            apiClient.post(getApiUrl(R.string.auth_encrypt), mapOf("Authorization" to "Basic ${this.licence.oauthData}"),
                null, cardData.toJSONString(), ApiClient.ResponseType.AuthEncrypt,
                object : SimpleApiRequestCallback<EncryptedResult>() {
                    override fun onSuccess(response: EncryptedResult) {
                        internalCallback.onSuccess(response)
                    }

                    override fun onConnectionFailure(message: String) {
                        internalCallback.onConnectionFailure(message)
                    }

                    override fun onAppValidationFailure(message: String) {
                        internalCallback.onAppValidationFailure(message)
                    }

                    override fun onFailure(message: String) {
                        internalCallback.onFailure(message)
                    }
                }, "application/json")
        }
    }

    /**
     * ignoreAuthenticationFlag makes needAuthFlag false even when no token is stored, so the
     * policy page opens for users who have not signed in.
     */
    fun showPolicy(callback: PageEventCallback) {
        val internalCallback = InternalPageEventCallback(callback)
        tryWithCallback(internalCallback, "unhandled error.") {
            LogUtil.debug("showPolicy")

            val url = getApiUrl(R.string.page_policy)

            showWaonPointWebView(internalCallback, url,
                ignoreAuthenticationFlag = true)
        }
    }

    /**
     * Passes a page URL, so the activity is asked to authenticate first only when no access token
     * is stored. The other page methods below follow the same rule.
     */
    fun showWaonPoint(callback: PageEventCallback) {
        val internalCallback = InternalPageEventCallback(callback)
        tryWithCallback(internalCallback, "unhandled error.") {
            LogUtil.debug("showWaonPoint")

            showWaonPointWebView(internalCallback, getApiUrl(R.string.page_point))
        }
    }

    fun showWaonPointHistory(callback: PageEventCallback) {
        val internalCallback = InternalPageEventCallback(callback)
        tryWithCallback(internalCallback, "unhandled error.") {
            LogUtil.debug("showWaonPoint")

            showWaonPointWebView(internalCallback, getApiUrl(R.string.page_point_history))
        }
    }

    fun showBarcode(callback: PageEventCallback) {
        val internalCallback = InternalPageEventCallback(callback)
        tryWithCallback(internalCallback, "unhandled error.") {
            LogUtil.debug("showBarcode")

            showWaonPointWebView(internalCallback, getApiUrl(R.string.page_barcode))
        }
    }

    fun showHalfBarcode(callback: PageEventCallback, isDisplaySeniorPassport: Boolean = false) {
        val internalCallback = InternalPageEventCallback(callback)
        // The flag becomes the query parameter seniorDisplay with the text true or false. For
        // example, the default appends seniorDisplay=false to the half-barcode URL.
        val param = mapOf("seniorDisplay" to isDisplaySeniorPassport.toString())
        tryWithCallback(internalCallback, "unhandled error.") {
            LogUtil.debug("showHalfBarcode")

            showWaonPointWebView(internalCallback, getApiUrl(R.string.page_half_barcode),
                param = param)
        }
    }

    fun showUserProperties(callback: PageEventCallback) {
        val internalCallback = InternalPageEventCallback(callback)
        tryWithCallback(internalCallback, "unhandled error.") {
            LogUtil.debug("showUserProperties")

            showWaonPointWebView(internalCallback, getApiUrl(R.string.page_properties))
        }
    }

    fun showUpdatedPolicy(callback: PageEventCallback) {
        val internalCallback = InternalPageEventCallback(callback)
        tryWithCallback(internalCallback, "unhandled error.") {
            LogUtil.debug("showUpdatedPolicy")

            showWaonPointWebView(internalCallback, getApiUrl(R.string.page_update_policy))
        }
    }

    /**
     * 会員登録
     */
    fun registrationMember(callback: PageEventCallback) {
        // The two checks below call the caller's callback directly, outside tryWithCallback, so an
        // exception thrown from them is not caught here. Only the request that follows is guarded.
        LogUtil.debug("showVirtualCardIssuance")

        if (clubOrgMemberId == null) {
            callback.onFailure("need clubOrgMemberId")
            return
        }

        val credential = loadCredential()
        if (credential?.accessToken != null) {
            callback.onFailure("already have token.")
            return
        }

        val internalCallback = InternalPageEventCallback(callback)
        tryWithCallback(internalCallback, "unhandled error.") {
            // The query always contains syoriKbn. It adds smartPhoneManagementId only when the
            // credential loaded above holds one.
            apiClient.get(getApiUrl(R.string.check_app), null, mutableMapOf<String, String>().apply {
                put("syoriKbn", "1")
                credential?.smartPhoneManagementId?.let {
                    put("smartPhoneManagementId", it)
                }
            }, ApiClient.ResponseType.AppCheckResponse,
                registrationMemberApiCallback<AppCheckResponse>(internalCallback) { appCheckResponse ->
                    if (wpStorageManager.checkAuthLimit(clubOrgMemberId, appCheckResponse.authLimitNumber).not()) {
                        internalCallback.onAuthLimitFailure("auth limit over. limit is ${appCheckResponse.authLimitNumber}")
                        return@registrationMemberApiCallback
                    }

                    showWaonPointWebView(internalCallback, state = appCheckResponse.state)
                })
        }
    }

    /**
     * Adapts a request callback to the page callback. Success goes to the lambda; connection
     * failures are reported through plain onFailure because the page callback is not given a
     * connection-specific method. crossinline is needed because success is called from inside the
     * object, not directly in this function.
     */
    private inline fun <reified T> registrationMemberApiCallback(internalCallback: InternalPageEventCallback, crossinline success: (response: T) -> Unit) =
        object : SimpleApiRequestCallback<T>() {
            override fun onSuccess(response: T) {
                success(response)
            }

            override fun onConnectionFailure(message: String) {
                internalCallback.onFailure(message)
            }

            override fun onAppValidationFailure(message: String) {
                internalCallback.onAppValidationFailure(message)
            }

            override fun onFailure(message: String) {
                internalCallback.onFailure(message)
            }
        }

    fun showMemberCardInfo(callback: PageEventCallback) {
        val internalCallback = InternalPageEventCallback(callback)
        tryWithCallback(internalCallback, "unhandled error.") {
            LogUtil.debug("showUpdatedPolicy")

            showWaonPointWebView(internalCallback, getApiUrl(R.string.page_member_card_info))
        }
    }

    fun startPointExchange(callback: PageEventCallback) {
        val internalCallback = InternalPageEventCallback(callback)
        tryWithCallback(internalCallback, "unhandled error.") {
            LogUtil.debug("startPointExchange")

            showWaonPointWebView(internalCallback, getApiUrl(R.string.page_point_exchange_start))
        }
    }

    /**
     * Parses the response as ResponseType.Point into a Long. fetchPointInfo calls the same
     * endpoint but parses it as PointInfo.
     */
    fun fetchWaonPoint(callback: WebApiRequestCallback<Long>) {
        val internalCallback = InternalWebApiCallback(callback)
        tryWithCallback(internalCallback, "unhandled error.") {
            LogUtil.debug("fetchWaonPoint")

            val pointFetchUrl = getApigeeUrl(R.string.api_point)

            val credential = loadCredential()
            // A missing credential and a credential without an access token both lead to
            // onTokenValidationFailure. The caller can respond to that by starting authentication.
            if (credential == null || credential.accessToken == null) {
                internalCallback.onTokenValidationFailure("can't load credentials.")
                return
            }

            // The internal wrapper is passed as the request callback itself, so the parsed body
            // reaches the caller without an adapter.
            apiClient.get(pointFetchUrl, mapOf("Authorization" to "Bearer ${credential.accessToken}"), null,
                ApiClient.ResponseType.Point, internalCallback)
        }
    }

    fun fetchPointInfo(callback: WebApiRequestCallback<PointInfo>) {
        val internalCallback = InternalWebApiCallback(callback)
        tryWithCallback(internalCallback, "unhandled error.") {
            LogUtil.debug("fetchWaonPointInfo")

            val pointFetchUrl = getApigeeUrl(R.string.api_point)

            val credential = loadCredential()
            if (credential == null || credential.accessToken == null) {
                internalCallback.onTokenValidationFailure("can't load credentials.")
                return
            }

            apiClient.get(pointFetchUrl, mapOf("Authorization" to "Bearer ${credential.accessToken}"), null,
                ApiClient.ResponseType.PointInfo, internalCallback)
        }
    }

    fun fetchBarcode(callback: WebApiRequestCallback<BarcodeInfo>) {
        val internalCallback = InternalWebApiCallback(callback)
        tryWithCallback(internalCallback, "unhandled error.") {
            LogUtil.debug("fetchBarcode")

            val barcodeFetchUrl = getApigeeUrl(R.string.api_barcode)

            val credential = loadCredential()
            if (credential == null || credential.accessToken == null) {
                internalCallback.onTokenValidationFailure("can't load credentials.")
                return
            }

            apiClient.get(barcodeFetchUrl, mapOf("Authorization" to "Bearer ${credential.accessToken}"), null,
                ApiClient.ResponseType.Barcode, internalCallback)
        }
    }

    /**
     * Fetch user properties
     *
     * @param callback Callback object.
     * @param birthDate User birthdate.
     */
    fun fetchUserProperties(callback: WebApiRequestCallback<UserProperties>, birthDate: Date) {
        val internalCallback = InternalWebApiCallback(callback)
        tryWithCallback(internalCallback, "unhandled error.") {
            LogUtil.debug("fetchUserProperties")

            val url = getApigeeUrl(R.string.member_properties)
            // Produces a four-digit year, then month and day padded to two digits and separated by
            // hyphens. SimpleDateFormat uses the default time zone, so the day sent is the
            // device's local day.
            val birthDateQuery = SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN).format(birthDate)

            val credential = loadCredential()
            if (credential == null || credential.accessToken == null) {
                internalCallback.onTokenValidationFailure("can't load credentials.")
                return
            }
            apiClient.get(
                url, mapOf("Authorization" to "Bearer ${credential.accessToken}"),
                mapOf("birthDate" to birthDateQuery), ApiClient.ResponseType.UserInfo, internalCallback
            )
        }
    }

    fun grantUseWaonPoint(transactionInfo: String, signatureInfo: String, callback: WebApiRequestCallback<PointGrantUseResponse>) {
        val internalCallback = InternalWebApiCallback(callback)
        tryWithCallback(internalCallback, "unhandled error.") {
            LogUtil.debug("grantUseWaonPoint")

            val url = getApigeeUrl(R.string.point_grant_and_use)

            val credential = loadCredential()
            if (credential == null || credential.accessToken == null) {
                internalCallback.onTokenValidationFailure("can't load credentials.")
                return
            }
            // Both values go into the form body URL-encoded.
            apiClient.post(
                url, mapOf("Authorization" to "Bearer ${credential.accessToken}"), null,
                "transactionInfo=${URLEncoder.encode(transactionInfo, "UTF-8")}&signatureInfo=${URLEncoder.encode(signatureInfo, "UTF-8")}", ApiClient.ResponseType.GrantUseResult, internalCallback, "application/x-www-form-urlencoded"
            )
        }
    }

    fun getAuthCardSummary(callback: WebApiRequestCallback<AuthCardSummary>) {
        val internalCallback = InternalWebApiCallback(callback)
        tryWithCallback(internalCallback, "unhandled error.") {
            LogUtil.debug("getAuthCardSummary")

            val url = getApigeeUrl(R.string.member_properties)

            val credential = loadCredential()
            if (credential == null || credential.accessToken == null) {
                internalCallback.onTokenValidationFailure("can't load credentials.")
                return
            }

            val credential2 = loadCredential()
            if (credential2 == null) {
                internalCallback.onTokenValidationFailure("haven't token")
                return
            }
            // The current local time as 14 digits in yyyyMMddHHmmss, using the default locale and
            // time zone.
            val requestDate = Date().let { date ->
                SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
                    .format(date)
            }
            val strDate = requestDate + credential2.smartPhoneManagementId
            // Hashes requestDate followed by the smart phone management ID. SHA-1 yields 20 bytes,
            // and "%02x" prints each byte as two lowercase hex digits, with negative bytes as
            // unsigned (-1 becomes ff). The result is a 40-character xHash sent as a query
            // parameter with requestDate.
            val xHash = MessageDigest.getInstance("SHA-1").digest(strDate.toByteArray())
                .joinToString("") { "%02x".format(it) }

            val map = mapOf("requestDate" to requestDate, "xHash" to xHash)

            apiClient.get(
                url, mapOf("Authorization" to "Bearer ${credential.accessToken}"), map,
                ApiClient.ResponseType.AuthCardSummary, internalCallback
            )
        }
    }

    /**
     * Member quit and discontinueWebPage share discontinueToApiFoundation and differ only in
     * endpoint. That path may open the sign-in web view to get a new token; discontinue uses the
     * variant that never opens a page.
     */
    fun clubOrgMemberQuit(callback: WebApiRequestCallback<DiscontinueResult>) {
        val internalCallback = InternalWebApiCallback(callback)
        tryWithCallback(internalCallback, "unhandled error.") {
            LogUtil.debug("clubOrgMemberQuit")

            discontinueToApiFoundation(getApigeeUrl(R.string.club_org_member_quit), internalCallback)
        }
    }

    internal fun discontinueWebPage(callback: WebApiRequestCallback<DiscontinueResult>) {
        val internalCallback = InternalWebApiCallback(callback)
        tryWithCallback(internalCallback, "unhandled error.") {
            LogUtil.debug("discontinue")

            discontinueToApiFoundation(getApigeeUrl(R.string.discontinue_sdk), internalCallback)
        }
    }

    fun discontinue(callback: WebApiRequestCallback<DiscontinueResult>) {
        val internalCallback = InternalWebApiCallback(callback)
        // Unexpected exceptions here are reported as "unknown error occured" rather than the
        // "unhandled error." used elsewhere.
        tryWithCallback(internalCallback, "unknown error occured") {
            LogUtil.debug("discontinue")

            discontinueToApiFoundationNoWebView(getApigeeUrl(R.string.discontinue_sdk), internalCallback)
        }
    }

    /**
     * Not wrapped in tryWithCallback, so an exception thrown while building the request reaches
     * the caller. The refresh token is placed into the form body exactly as given.
     */
    internal fun refreshAccessToken(callback: WebApiRequestCallback<TokenResponse>, refreshToken: String) {
        LogUtil.debug("refreshAccessToken")

        val url = getApigeeUrl(R.string.api_token)

        apiClient.post(
            url, mapOf("Authorization" to "Basic ${this.licence.oauthData}"),
            null, "grant_type=refresh_token&refresh_token=$refreshToken",
            ApiClient.ResponseType.TokenResponse, callback, "application/x-www-form-urlencoded"
        )
    }

    /**
     * Changes the shared header object and then passes it to apiClient again, so requests made
     * after this call use the new date.
     */
    internal fun updatePolicyAgreedDate(policyAgreedDate: String) {
        apiKeyHeader.setPolicyAgreedDate(policyAgreedDate)
        apiClient.setApiKeyHeader(apiKeyHeader)
    }

    /**
     * Does nothing, and never calls the callback, when no access token is stored. Otherwise it
     * finishes through discontinueToApigee with Type.deleted as the result.
     */
    internal fun discontinueToApigee(callback: SimpleApiRequestCallback<DiscontinueResult>) {
        loadCredential()?.accessToken?.let { discontinueToApigee(it, Type.deleted, callback) }
    }

    /**
     * Posts the card info JSON with the CSRF header and the state from the policy page. On success
     * it exchanges the authorization code through tokenIssue, using the same PKCE verifier.
     */
    private fun authenticateCardInfo(callback: AuthEventCallback, cardInfo: String, csrfHeaderName: String, csrfToken: String, state: String, codeVerifier: String) {
        val cardInfoAuthUrl = getApiUrl(R.string.auth_card_info)

        val headers = mapOf(csrfHeaderName to csrfToken)

        val query = mapOf("state" to state)
        val memberAttributeEmptyMessage = appContext.resources.getString(R.string.member_attribute_empty_message)

        // This route does not show the policy agreement page. The value skip is saved for the
        // member and placed in the shared header before the card post is sent.
        wpStorageManager.savePolicyAgreedDate("skip", clubOrgMemberId)
        updatePolicyAgreedDate("skip")
        apiClient.post(cardInfoAuthUrl, headers, query, cardInfo, ApiClient.ResponseType.AuthCardInfo, object : SimpleApiRequestCallback<CardAuthResponse>() {
            override fun onSuccess(response: CardAuthResponse) {
                tokenIssue(callback, response.authorizationCode, codeVerifier, response.smartPhoneManagementId)
            }

            override fun onConnectionFailure(message: String) {
                callback.onConnectionFailure(message)
            }

            override fun onAppValidationFailure(message: String) {
                callback.onAppValidationFailure(message)
            }

            override fun onMemberStatusValidationFailure(message: String) {
                // Member-status failures are sorted by text. A message containing the
                // member_attribute_empty_message resource goes to onEmptyMemberProperties; any
                // other message goes to onInvalidMemberStatus.
                if (message.contains(memberAttributeEmptyMessage)) {
                    callback.onEmptyMemberProperties(message)
                } else {
                    callback.onInvalidMemberStatus(message)
                }
            }

            override fun onFailure(message: String) {
                // Only a message exactly equal to ApiClient.CARD_INFO_EXPIRED counts as expired
                // card info. Every other failure becomes onAuthFailure.
                if (message == ApiClient.CARD_INFO_EXPIRED) {
                    callback.onCardInfoExpired(message)
                } else {
                    callback.onAuthFailure(message)
                }
            }
        }, "application/json")
    }

    /**
     * Uses the authorization_code grant with Basic auth from the licence. It sends the redirect
     * URL and the code verifier that matches the challenge sent by requestPolicyPage.
     */
    private fun tokenIssue(callback: AuthEventCallback, authCode: String, codeVerifier: String, smartPhoneManagementId: String) {
        val redirectUrl = appContext.resources.getString(R.string.auth_redirect_url)

        val tokenUrl = getApigeeUrl(R.string.api_token)

        apiClient.post(
            tokenUrl, mapOf("Authorization" to "Basic ${this.licence.oauthData}"),
            null, "grant_type=authorization_code&code=$authCode&redirect_uri=$redirectUrl&code_verifier=$codeVerifier",
            ApiClient.ResponseType.TokenResponse,
            object : SimpleApiRequestCallback<TokenResponse>() {
                override fun onSuccess(response: TokenResponse) {
                    // Success is reported only after the access token, refresh token and smart
                    // phone management ID are saved for this member. A failed save becomes
                    // onFailure even though the server issued tokens.
                    if (wpStorageManager.saveCredential(clubOrgMemberId, Credential(response.accessToken, response.refreshToken, smartPhoneManagementId))) {
                        callback.onAuthenticationSuccess()
                    } else {
                        callback.onFailure("can't save token in local storage.")
                    }
                }

                override fun onConnectionFailure(message: String) {
                    callback.onConnectionFailure(message)
                }

                override fun onAppValidationFailure(message: String) {
                    callback.onAppValidationFailure(message)
                }

                override fun onFailure(message: String) {
                    callback.onFailure(message)
                }
            }, "application/x-www-form-urlencoded"
        )
    }

    /**
     * Sends an authorization request with PKCE and receives the page as text. It reads the CSRF
     * header name and token from the page's meta tags, then posts the card info.
     */
    private fun requestPolicyPage(callback: AuthEventCallback, state: String, cardInfo: String) {
        val url = getApigeeUrl(R.string.page_authenticate)

        // oauthData は "client_id:secret" を Base64 化したもの
        val clientId = Base64.decode(licence.oauthData, Base64.DEFAULT).toString(Charsets.UTF_8).split(":")[0]
        // The verifier stays in this call's closures until tokenIssue sends it. Only its S256
        // challenge goes out with this request.
        val codeVerifier = PkceHelper.generateCodeVerifier()

        val query = mapOf(
            "response_type" to "code", "client_id" to clientId,
            "redirect_uri" to getString(R.string.auth_redirect_url),
            "scope" to wpClient.getScope(),
            "state" to state,
            "code_challenge" to PkceHelper.calcCodeChallenge(codeVerifier),
            "code_challenge_method" to "S256"
        )

        apiClient.get(
            url, null, query, ApiClient.ResponseType.PolicyPage,
            object : SimpleApiRequestCallback<String>() {
                override fun onSuccess(response: String) {
                    // Each pattern is searched across the whole page, and groupValues[1] is the
                    // captured content. The size check confirms the group exists; if either tag is
                    // missing, the flow ends with "internal error.".
                    val headerNameMatcher = Regex("meta name=\"_csrf_header\" content=\"(.+)\"").find(response)
                    val headerName = headerNameMatcher?.groupValues
                    val csrfMatcher = Regex("meta name=\"_csrf\" content=\"(.+)\"").find(response)
                    val csrf = csrfMatcher?.groupValues

                    if (headerName !== null && headerName.size > 1 &&
                        csrf !== null && csrf.size > 1
                    ) {
                        authenticateCardInfo(callback, cardInfo, headerName[1], csrf[1], state, codeVerifier)
                    } else {
                        callback.onFailure("internal error.")
                    }
                }

                override fun onConnectionFailure(message: String) {
                    callback.onConnectionFailure(message)
                }

                override fun onAppValidationFailure(message: String) {
                    callback.onAppValidationFailure(message)
                }

                override fun onFailure(message: String) {
                    callback.onFailure(message)
                }
            }
        )
    }

    private fun showWaonPointWebView(callback: PageEventCallback, pageUrl: String? = null,
                                     param: Map<String, String>? = null, ignoreAuthenticationFlag: Boolean = false,
                                     authParam: WaonPointWebviewActivity.AuthCardParam? = null,
                                     state: String? = null) {
        // Adds each param to pageUrl as a query parameter. toHttpUrl throws on a malformed URL,
        // which the public page methods report through tryWithCallback. A null pageUrl leaves url
        // null, and a null url marks a sign-in request.
        val url = pageUrl?.toHttpUrl()?.newBuilder()?.apply {
            param?.forEach {
                addQueryParameter(it.key, it.value)
            }
        }?.build()?.toString()

        val credential = loadCredential()
        // With a null url (sign-in), the flag is true unless a token is stored, in which case the
        // call fails instead. With a url, the flag is false when ignoreAuthenticationFlag is set
        // or a token exists, and true otherwise.
        val needAuthFlag: Boolean = if (url == null) {
            // for auth
            if (credential?.accessToken != null) {
                callback.onFailure("already have token")
                return
            }
            true
        } else {
            if (ignoreAuthenticationFlag || credential?.accessToken != null) {
                false
            } else {
                true
            }
        }

        // Both fields are set before startActivity, so they hold this request's values when the
        // activity starts.
        this.pageEventCallback = callback
        this.authParam = authParam
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context, not from an Activity. The URL, the auth flag, the licence's oauthData and the
        // state travel as extras.
        appContext.startActivity(Intent(appContext, WaonPointWebviewActivity::class.java)
            .putExtra("urlKey", url)
            .putExtra("needAuthenticationFlagKey", needAuthFlag)
            .putExtra("oauthDataKey", licence.oauthData)
            .putExtra("state", state)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * ApiFoundationへ削除を依頼した後、Apigeeのトークンを失効させる
     * トークンが無効な場合は再認証してからやり直す
     */
    private fun discontinueToApiFoundation(url: String, callback: WebApiRequestCallback<DiscontinueResult>) {
        LogUtil.debug("discontinue or quit to ApiFoundation")

        val credential = loadCredential()
        if (credential == null) {
            callback.onTokenValidationFailure("haven't token")
            return
        }

        // Used for re-authentication. On sign-in success it calls discontinueToApiFoundation again
        // with the same URL and callback, so the request is retried with the new token. The flag
        // stops onPageClosed from reporting failure after that success.
        val tokenReissueCallback =
            object : SimplePageEventCallback() {
                private var isAuthenticationSucceeded: Boolean = false

                override fun onAuthenticationSuccess() {
                    isAuthenticationSucceeded = true
                    discontinueToApiFoundation(url, callback)
                }

                override fun onPageClosed() {
                    if (!isAuthenticationSucceeded) {
                        onFailure("page closed.")
                    }
                }

                override fun onFailure(message: String) {
                    callback.onFailure(message)
                }
            }

        val accessToken = credential.accessToken
        if (accessToken == null) {
            // With no access token, this opens the sign-in web view. The discontinue request is
            // retried from tokenReissueCallback after sign-in succeeds.
            authenticate(tokenReissueCallback)
            return
        }
        // The body is a one-field JSON object. Its key is the param_smart_phone_management_id
        // resource and its value is the stored ID, both inserted as raw text.
        apiClient.post(url, mapOf("Authorization" to "Bearer $accessToken"),
            null, "{\"${appContext.resources.getString(R.string.param_smart_phone_management_id)}\":\"${credential.smartPhoneManagementId}\"}",
            ApiClient.ResponseType.Response,
            object : SimpleApiRequestCallback<ApiResponse>() {
                override fun onSuccess(response: ApiResponse) {
                    // Both server success and ordinary failure continue to token revocation. They
                    // differ only in the final result: Type.deleted or Type.forceDeleted.
                    discontinueToApigee(accessToken, Type.deleted, callback)
                }

                override fun onFailure(message: String) {
                    discontinueToApigee(accessToken, Type.forceDeleted, callback)
                }

                override fun onTokenValidationFailure(message: String) {
                    // The rejected token is dropped first, or authentication refuses with
                    // "already have token".
                    wpStorageManager.revokeOnlyToken(clubOrgMemberId)
                    authenticate(tokenReissueCallback)
                }

                override fun onAppValidationFailure(message: String) {
                    callback.onAppValidationFailure(message)
                }
            })
    }

    /**
     * Webviewがない状況でのdiscontinue（access token更新不可→自動的に削除）
     */
    private fun discontinueToApiFoundationNoWebView(url: String, callback: WebApiRequestCallback<DiscontinueResult>) {
        // Starts like discontinueToApiFoundation but never signs in again. Without an access token
        // it only deletes local data and reports Type.forceDeleted.
        val credential = loadCredential()
        if (credential == null) {
            callback.onTokenValidationFailure("haven't token")
            return
        }
        val accessToken = credential.accessToken
        if (accessToken == null) {
            // no access token (can't get access token for delete)
            if (wpStorageManager.deleteCredential(clubOrgMemberId)) {
                callback.onSuccess(DiscontinueResult(Type.forceDeleted))
            } else {
                callback.onFailure("can't delete token in local storage.")
            }
            return
        }
        LogUtil.debug("discontinue or quit to ApiFoundation")

        apiClient.post(url, mapOf("Authorization" to "Bearer $accessToken"),
            null, "{\"${appContext.resources.getString(R.string.param_smart_phone_management_id)}\":\"${credential.smartPhoneManagementId}\"}",
            ApiClient.ResponseType.Response,
            DiscontinueCallback({
                LogUtil.debug("revoke to Apigee")
                // The token is read before the credential is deleted, so it is still available for
                // the revoke request that follows.
                val revokeToken = loadCredential()?.accessToken
                if (wpStorageManager.deleteCredential(clubOrgMemberId)) {
                    if (revokeToken != null) {
                        // Revocation uses Basic auth from the licence and sends the token as a
                        // form field. The type handed to the inner DiscontinueCallback becomes the
                        // caller's result.
                        apiClient.post(getApigeeUrl(R.string.token_revoke),
                            mapOf("Authorization" to "Basic ${this.licence.oauthData}"),
                            null, "token=$revokeToken", ApiClient.ResponseType.DiscontinueResult,
                            DiscontinueCallback({ type -> callback.onSuccess(DiscontinueResult(type)) }), "application/x-www-form-urlencoded")
                    } else {
                        callback.onSuccess(DiscontinueResult(Type.forceDeleted))
                    }
                } else {
                    callback.onFailure("can't delete token in local storage.")
                }
            }, null, { callback.onFailure("failed to discontinue.") }))
    }

    /**
     * Deletes the local credential before sending the revoke request, so local data is gone
     * whatever the server answers.
     */
    private fun discontinueToApigee(accessToken: String, apiFoundationResult: Type, callback: WebApiRequestCallback<DiscontinueResult>) {
        LogUtil.debug("discontinueToApigee")

        val revokeUrl = getApigeeUrl(R.string.token_revoke)

        val basicAuth = "Basic ${this.licence.oauthData}"
        val tokenParamString = "token=$accessToken"

        if (wpStorageManager.deleteCredential(clubOrgMemberId)) {
            apiClient.postExpectNoResponseBody(revokeUrl,
                mapOf("Authorization" to basicAuth), tokenParamString,
                object : Callback {
                    // A network failure during revocation is still reported as success, with
                    // Type.forceDeleted.
                    override fun onFailure(call: Call, e: IOException) {
                        callback.onSuccess(DiscontinueResult(Type.forceDeleted))
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // Closing the response releases OkHttp's connection without reading the
                        // body. Any HTTP status passes apiFoundationResult through to the caller.
                        response.close()
                        callback.onSuccess(DiscontinueResult(apiFoundationResult))
                    }
                },
                "application/x-www-form-urlencoded")
        } else {
            callback.onFailure("")
        }
    }

    /**
     * The first call stores a random UUID, and later constructions load it back. The ID therefore
     * stays the same across launches as long as that stored value remains.
     */
    private fun getHardWearId(): String = wpStorageManager.load(WaonPointStorageManager.Type.HARD_WEAR_ID)
        ?: UUID.randomUUID().toString().also { wpStorageManager.save(WaonPointStorageManager.Type.HARD_WEAR_ID, it) }

    /**
     * Compares the byte count under the platform default charset, which is UTF-8 on Android, with
     * the char count. "abc" is 3 bytes and 3 chars and passes; "aé" is 3 bytes for 2 chars and is
     * rejected. Any non-ASCII character therefore fails.
     */
    private fun isContainTwoByteCharacter(value: String?): Boolean {
        return if (value != null) {
            value.toByteArray().size != value.length
        } else {
            false
        }
    }

    private fun getString(resId: Int): String = appContext.resources.getString(resId)
    private fun getApiUrl(resId: Int): String = "$apiFoundationBasePath${getString(resId)}"
    internal fun getApigeeUrl(resId: Int): String = "$apigeeBasePath${getString(resId)}"

    private fun loadCredential(): Credential? = wpStorageManager.loadCredential(clubOrgMemberId)
    internal fun getScope(): String = licence.scope

    /**
     * Being inline lets a return inside block leave the calling public method. Exceptions from
     * block become onFailure with failureMessage. If onFailure itself throws, that second
     * exception is only logged.
     */
    private inline fun tryWithCallback(callback: WaonPointClientCallback, failureMessage: String, block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            try {
                callback.onFailure(failureMessage)
            } catch (e1: Exception) {
                LogUtil.warn("callback.onFailure() failed: $e1")
            }
        }
    }

    /**
     * Replaces the stored tokens under this client's member ID and returns the storage manager's
     * result.
     */
    internal fun updateCredential(accessToken: String, refreshToken: String): Boolean
            = wpStorageManager.updateCredential(clubOrgMemberId, accessToken, refreshToken)
}
