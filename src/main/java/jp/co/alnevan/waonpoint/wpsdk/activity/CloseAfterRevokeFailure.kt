/*
 * When invoked, reports a failure through the client's page event callback, if one is set, then
 * finishes the activity.
 */
package jp.co.alnevan.waonpoint.wpsdk.activity

import jp.co.alnevan.waonpoint.wpsdk.WaonPointClient

internal class CloseAfterRevokeFailure(
    private val activity: WaonPointWebviewActivity
): () -> Unit {

    override operator fun invoke() {
        WaonPointClient.wpClient.pageEventCallback?.onFailure("")
        activity.finish()
    }

}
