/*
 * Tells the app when the web screen closes, when authentication succeeds or fails, and when a
 * discontinue started from a page completes.
 */
package jp.co.alnevan.waonpoint.wpsdk.callback

import jp.co.alnevan.waonpoint.wpsdk.callback.base.WaonPointClientCallback

/**
 * Events of the SDK's web screen.
 */
interface PageEventCallback : WaonPointClientCallback {
    fun onPageClosed()
    fun onAuthLimitFailure(message: String)
    fun onAuthenticationSuccess()
    fun onAppValidationFailure(message: String)
    fun onDiscontinueSuccess()
}
