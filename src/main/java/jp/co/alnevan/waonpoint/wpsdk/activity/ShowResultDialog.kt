/*
 * Shows the held confirm dialog fragment through the activity's support fragment manager each time
 * it is invoked.
 */
package jp.co.alnevan.waonpoint.wpsdk.activity

import jp.co.alnevan.waonpoint.wpsdk.fragment.ConfirmDialogFragment

internal class ShowResultDialog(
    private val fragment: ConfirmDialogFragment,
    private val activity: WaonPointWebviewActivity
): () -> Unit {

    override operator fun invoke() {
        fragment.show(activity.supportFragmentManager)
    }

}
