/*
 * Wraps an AuthEventCallback so that it can also be passed where a PageEventCallback is needed.
 * The methods that both interfaces declare are forwarded explicitly to the wrapped callback. The
 * page-only events onPageClosed and onDiscontinueSuccess are dropped.
 */
package jp.co.alnevan.waonpoint.wpsdk.callback.internal

import jp.co.alnevan.waonpoint.wpsdk.callback.AuthEventCallback
import jp.co.alnevan.waonpoint.wpsdk.callback.PageEventCallback

/**
 * Also serves as the page callback of the web screen that the card authentication opens.
 */
internal class InternalAuthEventCallback(private val callback: AuthEventCallback) : AuthEventCallback by callback, PageEventCallback {
    override fun onAuthenticationSuccess() = callback.onAuthenticationSuccess()
    override fun onAuthLimitFailure(message: String) = callback.onAuthLimitFailure(message)
    override fun onAppValidationFailure(message: String) = callback.onAppValidationFailure(message)
    override fun onFailure(message: String) = callback.onFailure(message)
    override fun onPageClosed() {}
    override fun onDiscontinueSuccess() {}
}
