/*
 * Exposes native operations to the JavaScript of the WaonPoint web view and sends results back
 * into the page. Each JavaScript call reads JSON arguments with Gson and works through the shared
 * WaonPointClient.wpClient state (the auth callback, the credential storage and the API key
 * header), or through the hosting activity. Replies are built by execCallback as javascript: URLs
 * that call a page function with the callback key first and JSON-encoded values after it. When no
 * usable token is stored, or the refresh token is rejected, control goes back to
 * activity.authenticate on the current URL.
 */
package jp.co.alnevan.waonpoint.wpsdk.web

import android.webkit.JavascriptInterface
import com.google.gson.Gson
import jp.co.alnevan.waonpoint.wpsdk.WaonPointClient
import jp.co.alnevan.waonpoint.wpsdk.activity.WaonPointWebviewActivity
import jp.co.alnevan.waonpoint.wpsdk.callback.internal.SimpleApiRequestCallback
import jp.co.alnevan.waonpoint.wpsdk.log.LogUtil
import jp.co.alnevan.waonpoint.wpsdk.model.internal.Credential
import jp.co.alnevan.waonpoint.wpsdk.model.internal.TokenResponse
import jp.co.alnevan.waonpoint.wpsdk.model.internal.nativeCooperation.ParamBrightnessDuration
import jp.co.alnevan.waonpoint.wpsdk.model.internal.nativeCooperation.ParamCloseWebView
import jp.co.alnevan.waonpoint.wpsdk.model.internal.nativeCooperation.ParamGetCredentials
import jp.co.alnevan.waonpoint.wpsdk.model.internal.nativeCooperation.ParamPolicyAgreedDate
import jp.co.alnevan.waonpoint.wpsdk.model.internal.nativeCooperation.ParamRefreshAccessToken
import jp.co.alnevan.waonpoint.wpsdk.model.internal.nativeCooperation.ParamTokenIssue

/**
 * Holds the activity that owns the WebView; screen brightness, finishing, navigation and token
 * issue all go through it.
 */
class NativeMethods(private val activity: WaonPointWebviewActivity) {

    val gson = Gson()

    @JavascriptInterface
    fun increaseBrightness(json: String) {
        LogUtil.debug("JSIF increaseBrightness")
        // The json must match ParamBrightnessDuration; Gson fills durationMilliSec from it.
        val args: ParamBrightnessDuration = gson.fromJson(json, ParamBrightnessDuration::class.java)
        activity.brightControl(args.durationMilliSec)
    }

    @JavascriptInterface
    fun closeWebView() {
        LogUtil.debug("JSIF closeWebView")
        // The cancel callback is reported before the activity finishes, and only when authParam
        // and its callback are set.
        WaonPointClient.wpClient.authParam?.callback?.onAuthCanceled("authCanceled by user.")
        activity.finish()
    }

    @JavascriptInterface
    fun closeWebView(json: String) {
        LogUtil.debug("JSIF closeWebView with reason.")
        WaonPointClient.wpClient.authParam?.callback?.let {
            val arg = gson.fromJson(json, ParamCloseWebView::class.java)
            // Any other errorType matches no branch, so no callback fires, but the web view still
            // closes below.
            when (arg.errorType) {
                "invalidStatus" -> it.onInvalidMemberStatus(arg.message)
                "networkError" -> it.onConnectionFailure(arg.message)
                "invalidValue" -> it.onAuthFailure(arg.message)
                "emptyMemberProperties" -> it.onEmptyMemberProperties(arg.message)
                "cardInfoExpired" -> it.onCardInfoExpired(arg.message)
            }
        }
        activity.finish()
    }

    @JavascriptInterface
    fun getCredentials(callbackObjectKey: String, callback: String, errCallback: String) {
        LogUtil.debug("JSIF getCredentials")
        // The API key is always returned as the payload, whatever token state is found.
        val payload = WaonPointClient.wpClient.apiKeyHeader.apiKey
        val credential: Credential? = WaonPointClient.wpClient.wpStorageManager.loadCredential(WaonPointClient.wpClient.apiKeyHeader.clubOrgMemberId)
        // The URL check and any call to authenticate are queued through activity.post rather than
        // run directly on the calling thread.
        activity.post {
            // On a URL containing "auth" only the payload is sent, with a null token and id;
            // currentUrl must be non-null here.
            if (activity.currentUrl!!.contains("auth")) {
                execCallback(callbackObjectKey, callback, toParameter(ParamGetCredentials(null, payload, null)))
            } else {
                if (credential != null && credential.accessToken != null) {
                    val tokenParam = ParamGetCredentials(credential.accessToken, payload, credential.smartPhoneManagementId)
                    execCallback(callbackObjectKey, callback, toParameter(tokenParam))
                } else {
                    // With no stored access token the page gets no callback, and authentication
                    // starts again from the current URL.
                    activity.authenticate(activity.currentUrl)
                }
            }
        }
    }

    @JavascriptInterface
    fun getCardInfo(callbackObjectKey: String, callback: String, errCallback: String) {
        WaonPointClient.wpClient.authParam?.let {
            // The JavaScript callback gets the card info and the API key as two separate
            // arguments; with no authParam it gets only the callback key.
            val arr = arrayOf(it.cardInfo, WaonPointClient.wpClient.apiKeyHeader.apiKey)
            execCallback(callbackObjectKey, callback, arr)
        } ?: run {
            execCallback(callbackObjectKey, callback, emptyArray())
        }
    }

    @JavascriptInterface
    fun setAuthorizationCode(json: String) {
        LogUtil.debug("JSIF setAuthorizationCode")
        val arg =  gson.fromJson(json, ParamTokenIssue::class.java)
        activity.tokenIssue(arg.authorizationCode, arg.smartPhoneManagementId)
    }

    @JavascriptInterface
    fun refreshAccessToken(callbackObjectKey: String, callback: String, errCallback: String) {
        LogUtil.debug("JSIF refreshAccessToken")
        val credential: Credential? = WaonPointClient.wpClient.wpStorageManager.loadCredential(WaonPointClient.wpClient.clubOrgMemberId)

        // A missing credential or refresh token means nothing can be refreshed, so the user is
        // sent to authenticate again.
        if (credential == null || credential.refreshToken == null) {
            activity.post {
                activity.authenticate(activity.currentUrl)
            }
            return
        }

        val refreshToken = credential.refreshToken!!

        WaonPointClient.wpClient.refreshAccessToken(object : SimpleApiRequestCallback<TokenResponse>() {
            override fun onSuccess(response: TokenResponse) {
                // The new token is passed to the page only if updateCredential reports that the
                // stored credential changed.
                if (WaonPointClient.wpClient.updateCredential(response.accessToken, response.refreshToken)) {
                    val arg = ParamRefreshAccessToken(response.accessToken)
                    execCallback(callbackObjectKey, callback, toParameter(arg))
                } else {
                    activity.loadUnknownErrorPage()
                }
            }

            override fun onFailure(message: String) {
                activity.loadUnknownErrorPage()
            }

            // The refresh token was rejected.
            override fun onTokenValidationFailure(message: String) {
                val currentCredential = WaonPointClient.wpClient.wpStorageManager.loadCredential(WaonPointClient.wpClient.clubOrgMemberId)
                // 既に再発行されていたらそれを返す
                if (currentCredential?.refreshToken != refreshToken && currentCredential?.accessToken != null) {
                    val arg = ParamRefreshAccessToken(currentCredential?.accessToken!!)
                    execCallback(callbackObjectKey, callback, toParameter(arg))
                    return
                }
                // リフレッシュトークンが無効なら再ログイン
                WaonPointClient.wpClient.wpStorageManager.revokeOnlyToken(WaonPointClient.wpClient.clubOrgMemberId)
                activity.post {
                    activity.authenticate(activity.currentUrl)
                }
            }
        }, refreshToken)
    }

    @JavascriptInterface
    fun setPolicyAgreedDate(json: String) {
        LogUtil.debug("JSIF setPolicyAgreedDate")
        val arg = gson.fromJson(json, ParamPolicyAgreedDate::class.java)
        // The date is saved per member in storage and then set on the client, so both hold the
        // same value.
        WaonPointClient.wpClient.wpStorageManager.savePolicyAgreedDate(arg.policyAgreedDate, WaonPointClient.wpClient.apiKeyHeader.clubOrgMemberId)
        WaonPointClient.wpClient.updatePolicyAgreedDate(arg.policyAgreedDate)
    }

    @JavascriptInterface
    fun discontinue() {
        LogUtil.debug("JSIF discontinue")
        activity.discontinue()
    }

    @JavascriptInterface
    fun revokeCredential() {
        LogUtil.debug("JSIF revokeCredential")
        activity.revokeCredential()
    }

    private fun execCallback(callbackObjectKey: String, callback: String, arguments: Array<String>) {
        // The first %s is the callback expression and the second is the joined quoted arguments.
        val template = "javascript:var callback = %s; callback('%s');"
        val parameters = arrayOf<String>(callbackObjectKey)
        // With key "k", callback "f" and arguments ["a"], this gives javascript:var callback = f;
        // callback('k','a');.
        val js = String.format(template, callback, parameters.plus(arguments).joinToString("','"))
        LogUtil.debug("JSIF execCallback")
        activity.loadUrl(js)
    }

    private fun execErrCallback(errCallback: String, e: String) {
        val js = "javascript:var callback = $errCallback; callback('$e');"
        activity.loadUrl(js)
    }

    private inline fun <reified T> String.toObj(): T {
        return gson.fromJson(this, T::class.java)
    }

    /**
     * Wraps one Gson-encoded value as a single-element argument array for execCallback.
     */
    private fun <T> toParameter(value: T): Array<String> {
        return arrayOf(gson.toJson(value))
    }
}
