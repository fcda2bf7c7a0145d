/*
 * Handles the result of a token issue request for the webview activity. Success saves the new
 * tokens, notifies the page event callback and shows a completion dialog. A connection failure
 * shows the offline error page. Validation failures and other failures are forwarded to the page
 * event callback and close the activity.
 */
package jp.co.alnevan.waonpoint.wpsdk.activity

import jp.co.alnevan.waonpoint.wpsdk.R
import jp.co.alnevan.waonpoint.wpsdk.WaonPointClient
import jp.co.alnevan.waonpoint.wpsdk.callback.internal.SimpleApiRequestCallback
import jp.co.alnevan.waonpoint.wpsdk.model.internal.Credential
import jp.co.alnevan.waonpoint.wpsdk.model.internal.TokenResponse

class TokenIssueCallback(
  private val smartPhoneManagementId: String,
  private val activity: WaonPointWebviewActivity
) : SimpleApiRequestCallback<TokenResponse>() {

    override fun onSuccess(response: TokenResponse) {
        val credential = Credential(response.accessToken, response.refreshToken,
            smartPhoneManagementId)
        // The credential is stored under apiKeyHeader.clubOrgMemberId, together with the
        // management ID given to this callback.
        WaonPointClient.wpClient.wpStorageManager.saveCredential(
            WaonPointClient.wpClient.apiKeyHeader.clubOrgMemberId, credential)
        WaonPointClient.wpClient.pageEventCallback?.onAuthenticationSuccess()
        val message = activity.resources.getString(
            R.string.message_tokenIssue_complete_title)
        val buttonText = activity.resources.getString(
            R.string.message_tokenIssue_positive_button)
        activity.showResultDialog(message, buttonText, {
            // The dialog button hands its work to activity.post; if no URL was requested, the
            // activity finishes instead of loading a page.
            activity.post {
                val url = activity.requestedUrl
                if (url != null) {
                    activity.loadPageWithApiHeader(url)
                } else {
                    activity.finish()
                }
            }
        })
    }

    override fun onConnectionFailure(message: String) {
        activity.loadOfflineErrorPage()
    }

    override fun onAppValidationFailure(message: String) {
        WaonPointClient.wpClient.pageEventCallback?.onAppValidationFailure(message)
        activity.finish()
    }

    override fun onFailure(message: String) {
        WaonPointClient.wpClient.pageEventCallback?.onFailure(message)
        activity.finish()
    }

}
