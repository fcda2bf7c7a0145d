/*
 * Finishes the given webview activity when invoked, and reports nothing else.
 */
package jp.co.alnevan.waonpoint.wpsdk.activity

internal class CloseOnDiscontinueFailure(
  private val activity: WaonPointWebviewActivity
): () -> Unit {

    override operator fun invoke() {
        activity.finish()
    }

}
