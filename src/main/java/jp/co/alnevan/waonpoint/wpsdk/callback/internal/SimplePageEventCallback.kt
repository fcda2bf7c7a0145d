package jp.co.alnevan.waonpoint.wpsdk.callback.internal

import jp.co.alnevan.waonpoint.wpsdk.callback.PageEventCallback

/**
 * The SDK's own page callback: the failures go to onFailure, the other events are ignored.
 */
internal abstract class SimplePageEventCallback : PageEventCallback {
    override fun onPageClosed() {}
    override fun onAuthLimitFailure(message: String) = onFailure(message)
    override fun onAuthenticationSuccess() {}
    override fun onAppValidationFailure(message: String) = onFailure(message)
    override fun onDiscontinueSuccess() {}
}
