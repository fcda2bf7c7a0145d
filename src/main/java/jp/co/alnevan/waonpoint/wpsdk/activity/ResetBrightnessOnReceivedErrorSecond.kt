/*
 * When invoked, this function sets the given activity's screen brightness back to its default.
 */
package jp.co.alnevan.waonpoint.wpsdk.activity

internal class ResetBrightnessOnReceivedErrorSecond(
    private val activity: WaonPointWebviewActivity
): () -> Unit {

    override operator fun invoke() {
        activity.setDefaultBrightness()
    }

}
