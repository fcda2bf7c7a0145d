/*
 * Receives the result of a card authentication: onAuthenticationSuccess when it succeeds,
 * otherwise one of the failure methods with a message, alongside the onFailure that every client
 * callback has.
 */
package jp.co.alnevan.waonpoint.wpsdk.callback

import jp.co.alnevan.waonpoint.wpsdk.callback.base.WaonPointClientCallback

/**
 * Outcomes of the card authentication.
 */
interface AuthEventCallback : WaonPointClientCallback {
    fun onAuthenticationSuccess()
    fun onConnectionFailure(message: String)
    fun onAppValidationFailure(message: String)
    fun onAuthLimitFailure(message: String)
    fun onAuthFailure(message: String)
    fun onAuthCanceled(message: String)
    fun onCardInfoExpired(message: String)
    fun onInvalidMemberStatus(message: String)
    fun onEmptyMemberProperties(message: String)
}
