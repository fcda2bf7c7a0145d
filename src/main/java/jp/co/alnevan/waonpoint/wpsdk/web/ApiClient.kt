/*
 * Sends GET and POST requests through a shared OkHttp client and turns each reply into a call on a
 * WebApiRequestCallback. Routing depends first on whether the reply carries the X-WP-API-HANDLED
 * header, and then on the HTTP status. A 200 body is parsed with Gson into the model chosen by
 * ResponseType. A 401 without that header starts an access-token refresh through WaonPointClient,
 * rewrites the Authorization header and sends the request again. When the refresh token is
 * rejected, the stored credential is re-read under a write lock, so concurrent callers that hit
 * the same expiry either reuse a token another caller already obtained or revoke the tokens once.
 */
package jp.co.alnevan.waonpoint.wpsdk.web

import com.google.gson.Gson
import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.locks.ReentrantReadWriteLock
import jp.co.alnevan.waonpoint.wpsdk.WaonPointClient
import jp.co.alnevan.waonpoint.wpsdk.callback.WebApiRequestCallback
import jp.co.alnevan.waonpoint.wpsdk.callback.internal.SimpleApiRequestCallback
import jp.co.alnevan.waonpoint.wpsdk.log.LogUtil
import jp.co.alnevan.waonpoint.wpsdk.model.ApiResponse
import jp.co.alnevan.waonpoint.wpsdk.model.BarcodeInfo
import jp.co.alnevan.waonpoint.wpsdk.model.DiscontinueResult
import jp.co.alnevan.waonpoint.wpsdk.model.EncryptedResult
import jp.co.alnevan.waonpoint.wpsdk.model.PointGrantUseResponse
import jp.co.alnevan.waonpoint.wpsdk.model.PointInfo
import jp.co.alnevan.waonpoint.wpsdk.model.Type
import jp.co.alnevan.waonpoint.wpsdk.model.internal.AppCheckResponse
import jp.co.alnevan.waonpoint.wpsdk.model.internal.CardAuthResponse
import jp.co.alnevan.waonpoint.wpsdk.model.internal.TokenResponse
import jp.co.alnevan.waonpoint.wpsdk.model.internal.UserPropertiesResponse
import jp.co.alnevan.waonpoint.wpsdk.model.internal.nativeCooperation.ApigeeErrorResponse
import jp.co.alnevan.waonpoint.wpsdk.web.interceptor.HttpHeaderWritingInterceptor
import jp.co.alnevan.waonpoint.wpsdk.web.request.ApiKeyHeader
import kotlin.concurrent.thread
import kotlin.concurrent.write
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Cookie
import okhttp3.Headers
import okhttp3.Headers.Companion.toHeaders as toOkHttpHeaders
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Every request goes out asynchronously with enqueue, so callbacks run on OkHttp's callback
 * threads, or on new threads in the refresh-failure path, never on the caller's thread.
 */
class ApiClient(private val httpClient: OkHttpClient, private val gson: Gson) {

    /**
     * Used only in refreshRequest, to make the re-read of the stored credential after a rejected
     * refresh one caller at a time within this instance.
     */
    private val lock = ReentrantReadWriteLock()

    fun setApiKeyHeader(apiKeyHeader: ApiKeyHeader) {
        // Changes the header on every HttpHeaderWritingInterceptor in the shared client, so all
        // later requests are affected; if none is registered, nothing happens.
        httpClient.networkInterceptors
                .forEach {
                    if (it is HttpHeaderWritingInterceptor) it.updateApiKeyHeader(apiKeyHeader)
                }
    }

    /**
     * Skips executeHttpRequest, so status mapping, parsing and token refresh are all left to the
     * caller's raw Callback; no query parameters are added.
     */
    fun postExpectNoResponseBody(
            url: String,
            headers: Map<String, String>?,
            body: String?,
            callback: Callback,
            mediaType: String = "application/json; charset=utf-8") {

        // The body is built without a media type, so the Content-type header is the only
        // declaration; removing it first makes mediaType replace any Content-type given in headers
        // instead of sitting beside it.
        httpClient.newCall(Request.Builder()
                .url(url)
                .headers(headers.toHeaders())
                .post(body.toJsonBody())
                .removeHeader("Content-type")
                .addHeader("Content-type", mediaType)
                .build()).enqueue(callback)
    }

    /**
     * @param url アクセスするURL
     * @param headers リクエストヘッダ
     * @param parameters リクエストパラメータ
     * @param body リクエストボディ
     * @param type レスポンスタイプ
     * @param callback コールバック
     * @param mediaType 送信するデータのメディアタイプ。WPSDKから送信するデータはjsonなのでデフォルトでAPPLICATION/JSONとする
     */
    fun <T> post(url: String, headers: Map<String, String>?, parameters: Map<String, String>?, body: String?, type: ResponseType, callback: WebApiRequestCallback<in T>, mediaType: String = "application/json; charset=utf-8") {

        // toHttpUrl throws on a malformed URL on the calling thread, before any callback is
        // invoked; each parameter is appended as an encoded query pair, and a null map adds none.
        val builder = url.toHttpUrl().newBuilder()
        parameters?.forEach { builder.addQueryParameter(it.key, it.value) }

        val request = Request.Builder()
                .url(builder.build())
                .headers(headers.toHeaders())
                .post(body.toJsonBody())
                .removeHeader("Content-type")
                .addHeader("Content-type", mediaType)
                .build()

        executeHttpRequest(request, type, callback)
    }

    /**
     * Same URL and parameter handling as post, but with no body; the Request.Builder default
     * method is GET.
     */
    fun <T> get(url: String, headers: Map<String, String>?, parameters: Map<String, String>?, type: ResponseType, callback: WebApiRequestCallback<in T>) {
        val builder = url.toHttpUrl().newBuilder()
        parameters?.forEach { builder.addQueryParameter(it.key, it.value) }

        val request = Request.Builder()
                .url(builder.build())
                .headers(headers.toHeaders())
                .build()

        executeHttpRequest(request, type, callback)
    }

    /**
     * Returns null when the URL cannot be parsed, otherwise whatever the client's cookie jar holds
     * for that URL.
     */
    fun getCookies(url: String): List<Cookie>? {
        return url.toHttpUrlOrNull()?.let {
            httpClient.cookieJar.loadForRequest(it)
        }
    }

    /**
     * The model from mapToModel is cast to T without a check, so the caller must pass the
     * ResponseType whose result matches T; for example, Point yields only totalPoint, not a
     * PointInfo.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> executeHttpRequest(request: Request, type: ResponseType, callback: WebApiRequestCallback<in T>) {

        LogUtil.debug("API request: url=${LogUtil.maskUrl(request.url.toString())}")

        httpClient.newCall(request).enqueue(object : Callback {
            // The IOException detail is dropped, and every transport failure reaches the caller as
            // the same "no response" message.
            override fun onFailure(call: Call, e: IOException) {
                LogUtil.debug("API no response")
                callback.onConnectionFailure("no response")
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // The whole body is read before branching, so it can be passed as the message
                    // for error statuses; a null body throws and ends in the catch below.
                    val resp: String = response.body!!.string()
                    LogUtil.debug("API response: code=${response.code}")

                    // Replies with this header never trigger a token refresh, and each status maps
                    // to a different kind of callback.
                    if (response.header(WPAPI_HANDLED_HEADER) != null) { // apigee通過

                        when (response.code) { // API結果
                            HttpURLConnection.HTTP_OK -> {
                                // A null here covers both a parse exception and a parsed value
                                // that is itself null, and both are reported as an unknown body.
                                val model = mapToModel(resp, type)
                                if (model != null) {
                                    callback.onSuccess(model as T)
                                } else {
                                    callback.onFailure("unknown response body.")
                                }
                            }
                            HttpURLConnection.HTTP_UNAUTHORIZED -> {
                                callback.onAppValidationFailure(resp)
                            }
                            HttpURLConnection.HTTP_FORBIDDEN -> {
                                callback.onMemberStatusValidationFailure(resp)
                            }
                            HttpURLConnection.HTTP_BAD_REQUEST -> {
                                // Reports a fixed "InputError" rather than the response body.
                                callback.onMemberAuthenticationFailure("InputError")
                            }
                            HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                                callback.onFailure(resp)
                            }
                            HttpURLConnection.HTTP_NOT_FOUND,
                            HttpURLConnection.HTTP_UNAVAILABLE -> {
                                callback.onConnectionFailure(resp)
                            }
                            HttpURLConnection.HTTP_PRECON_FAILED -> {
                                // Callers can compare the message against CARD_INFO_EXPIRED to
                                // detect a 412.
                                callback.onFailure(CARD_INFO_EXPIRED)
                            }
                            HttpURLConnection.HTTP_NOT_ACCEPTABLE,
                            HttpURLConnection.HTTP_GONE -> {
                                // For 406 or 410, the member is first marked as discontinued
                                // upstream, and the member-status failure is reported only after
                                // that call succeeds; a failure reported through onFailure is
                                // passed on unchanged.
                                WaonPointClient.wpClient.discontinueToApigee(object : SimpleApiRequestCallback<DiscontinueResult>() {
                                    override fun onSuccess(response: DiscontinueResult) {
                                        callback.onMemberStatusValidationFailure("discontinued")
                                    }

                                    override fun onFailure(message: String) {
                                        callback.onFailure(message)
                                    }
                                })
                            }
                            else -> {
                                callback.onFailure(resp)
                            }
                        }
                    } else {
                        // Replies without the header are the only ones where a 401 leads to a
                        // token refresh and a 400 body is inspected.
                        when (response.code) {
                            HttpURLConnection.HTTP_OK -> {
                                val model = mapToModel(resp, type)
                                if (model != null) {
                                    callback.onSuccess(model as T)
                                } else {
                                    callback.onFailure("unknown response body.")
                                }
                            }
                            HttpURLConnection.HTTP_UNAUTHORIZED -> {
                                // Rebuilds the request from its URL and headers; only a POST body
                                // is carried over, so any other method is rebuilt as the builder's
                                // default GET.
                                val builder = Request.Builder()
                                        .url(request.url)
                                        .headers(request.headers)
                                if (request.method == "POST") builder.post(request.body!!)
                                // The resent request goes through executeHttpRequest again, so a
                                // second 401 starts another refresh.
                                refreshRequest(builder, type, callback)
                            }
                            HttpURLConnection.HTTP_NOT_FOUND -> {
                                callback.onConnectionFailure(resp)
                            }
                            HttpURLConnection.HTTP_BAD_REQUEST -> {
                                // A description containing one of these two phrases is reported
                                // as a token validation failure, any other 400 as a failure.
                                mapToModel(resp, ResponseType.ApigeeErrorResponse).let {
                                    // If the body does not parse as ApigeeErrorResponse,
                                    // mapToModel gives null, the check fails and the 400 is
                                    // reported through onFailure with the raw body.
                                    if (it is ApigeeErrorResponse && (it.description.contains("refresh token is invalid") || it.description.contains("refresh token expired"))) {
                                        callback.onTokenValidationFailure("refresh token is invalidate")
                                    } else {
                                        callback.onFailure(resp)
                                    }
                                }
                            }
                            else -> {
                                callback.onFailure(resp)
                            }
                        }
                    }
                } catch (e: Exception) { //　responseのJSONがエラーレスポンスのJSONなど実際と異なる場合の処理
                    // The try also wraps the callback invocations, so an exception thrown by a
                    // callback is caught here and followed by an extra onFailure call.
                    callback.onFailure("response is unknown format")
                }
            }
        })
    }

    /**
     * If no credential or refresh token is stored, no request is made and the caller gets
     * onFailure("can't load refreshToken.").
     */
    private fun <T> refreshRequest(builder: Request.Builder, type: ResponseType, callback: WebApiRequestCallback<in T>) {

        WaonPointClient.loadCredential()?.refreshToken?.let { refreshToken ->

            WaonPointClient.wpClient.refreshAccessToken(object : SimpleApiRequestCallback<TokenResponse>() {
                override fun onSuccess(response: TokenResponse) {
                    // A stored credential that fails to update ends as a token failure; otherwise
                    // the old bearer token is swapped for the new one before the request is
                    // resent.
                    if (WaonPointClient.wpClient.updateCredential(response.accessToken, response.refreshToken)) {
                        builder.removeHeader("Authorization")
                                .addHeader("Authorization", "Bearer ${response.accessToken}")

                        executeHttpRequest(builder.build(), type, callback)

                    } else callback.onTokenValidationFailure("can't refresh access token.")

                }

                override fun onFailure(message: String) {
                    callback.onTokenValidationFailure("can't refresh access token.")
                }

                // The short sleep and the write lock let a concurrent refresh finish storing its
                // result before the credential is compared below.
                override fun onTokenValidationFailure(message: String) { // refresh_tokenの有効期限切れの場合他のactivityでlockをかけている可能性が有るので有効期限を確認

                    Thread.sleep(50)
                    lock.write {
                        val wpClient = WaonPointClient.wpClient
                        // Compares the stored refresh token with the one just rejected. If they
                        // are the same, no other caller refreshed, so the tokens are revoked. If
                        // they differ, another caller already refreshed, and the stored access
                        // token is reused.
                        wpClient.wpStorageManager.loadCredential(wpClient.clubOrgMemberId)?.also {
                            if (it.accessToken != null) {
                                if (it.refreshToken == refreshToken) { // lockをかけている場合refresh_tokenの有効期限が切れている可能性があるので再refreshを行わない
                                    WaonPointClient.wpClient.wpStorageManager.revokeOnlyToken(WaonPointClient.wpClient.clubOrgMemberId)
                                    // Run on a new thread, so the callback does not execute on the
                                    // thread holding the write lock.
                                    thread { callback.onTokenValidationFailure("can't refresh access token.") }
                                } else { // 2回目以降の同時refresh結果がaccess_tokenが変更となっているので再refreshを行わない
                                    builder.removeHeader("Authorization")
                                            .addHeader("Authorization", "Bearer ${it.accessToken}")

                                    // executeHttpRequest only enqueues the call, so the lock is
                                    // held only briefly.
                                    executeHttpRequest(builder.build(), type, callback)
                                }
                                // Returns from onTokenValidationFailure through the inline write
                                // and also blocks, releasing the lock and skipping the "token is
                                // deleted" report.
                                return
                            }
                        }
                        // Reached when no credential is stored for the member or its access token
                        // is null.
                        thread { callback.onFailure("token is deleted.") }
                    }
                }
            }, refreshToken)
        } ?: callback.onFailure("can't load refreshToken.")
    }

    /**
     * Any exception during parsing, including a null result from Gson on an empty body followed by
     * a field access, becomes null, which the caller reports as "unknown response body."
     */
    private fun mapToModel(body: String, type: ResponseType): Any? {
        return try {
            when (type) {
                ResponseType.Point -> {
                    // Returns only the totalPoint field, not the PointInfo itself.
                    gson.fromJson(body, PointInfo::class.java).totalPoint
                }
                ResponseType.PointInfo -> {
                    gson.fromJson(body, PointInfo::class.java)
                }
                ResponseType.UserInfo -> {
                    // UserInfo and AuthCardSummary parse the same wrapper type and return
                    // different fields of it.
                    gson.fromJson(body, UserPropertiesResponse::class.java).userProperties
                }
                ResponseType.Response -> {
                    gson.fromJson(body, ApiResponse::class.java)
                }
                ResponseType.TokenResponse -> {
                    gson.fromJson(body, TokenResponse::class.java)
                }
                ResponseType.AppCheckResponse -> {
                    gson.fromJson(body, AppCheckResponse::class.java)
                }
                ResponseType.ApigeeErrorResponse -> {
                    gson.fromJson(body, ApigeeErrorResponse::class.java)
                }
                ResponseType.GrantUseResult -> {
                    gson.fromJson(body, PointGrantUseResponse::class.java)
                }
                ResponseType.Barcode -> {
                    gson.fromJson(body, BarcodeInfo::class.java)
                }
                ResponseType.PolicyPage -> {
                    // The body is returned as raw text, without parsing.
                    body
                }
                ResponseType.AuthCardInfo -> {
                    gson.fromJson(body, CardAuthResponse::class.java)
                }
                ResponseType.AuthCardSummary -> {
                    gson.fromJson(body, UserPropertiesResponse::class.java).authCardSummary
                }
                ResponseType.AuthEncrypt -> {
                    gson.fromJson(body, EncryptedResult::class.java).copy()
                }
                ResponseType.DiscontinueResult -> {
                    // The body is ignored, and a fixed deleted result is returned for any 200.
                    DiscontinueResult(Type.deleted)
                }
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * A null map becomes an empty header set.
     */
    private fun Map<String, String>?.toHeaders(): Headers = (this ?: mapOf()).toOkHttpHeaders()

    /**
     * A null body becomes an empty body, which still lets a POST be built.
     */
    private fun String?.toJsonBody() = (this ?: "").toRequestBody(null)

    companion object {
        const val CARD_INFO_EXPIRED = "cardInfoExpired"
        // Whether this header is present in the reply decides which status table
        // executeHttpRequest applies.
        private const val WPAPI_HANDLED_HEADER = "X-WP-API-HANDLED"
    }
    /**
     * Chooses the Gson target in mapToModel and, with it, the runtime type that is cast to the
     * callback's T.
     */
    enum class ResponseType {
        Point,
        PointInfo,
        Barcode,
        UserInfo,
        Response,
        AppCheckResponse,
        TokenResponse,
        ApigeeErrorResponse,
        GrantUseResult,
        PolicyPage,
        AuthCardInfo,
        AuthCardSummary,
        AuthEncrypt,
        DiscontinueResult,
    }
}
