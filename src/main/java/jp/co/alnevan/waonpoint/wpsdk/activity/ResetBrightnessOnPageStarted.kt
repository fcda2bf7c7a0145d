/*
 * Restores the activity's default screen brightness each time this function is invoked.
 */
package jp.co.alnevan.waonpoint.wpsdk.activity

internal class ResetBrightnessOnPageStarted(
    private val activity: WaonPointWebviewActivity
): () -> Unit {

    override operator fun invoke() {
        activity.setDefaultBrightness()
    }

}
