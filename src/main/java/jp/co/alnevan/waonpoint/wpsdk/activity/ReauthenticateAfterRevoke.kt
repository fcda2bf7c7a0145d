/*
 * When invoked, restarts authentication in the activity using the activity's current URL.
 */
package jp.co.alnevan.waonpoint.wpsdk.activity

internal class ReauthenticateAfterRevoke(
    private val activity: WaonPointWebviewActivity
): () -> Unit {

    override operator fun invoke() {
        activity.authenticate(activity.currentUrl)
    }

}
