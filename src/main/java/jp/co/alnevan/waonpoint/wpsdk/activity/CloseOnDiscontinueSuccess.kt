/*
 * Finishes the given webview activity when invoked; no callback is notified.
 */
package jp.co.alnevan.waonpoint.wpsdk.activity

internal class CloseOnDiscontinueSuccess(
   private val activity: WaonPointWebviewActivity
): () -> Unit {

    override operator fun invoke() {
        activity.finish()
    }

}
