package jp.co.alnevan.waonpoint.wpsdk.callback.internal

import jp.co.alnevan.waonpoint.wpsdk.callback.WebApiRequestCallback

/**
 * The SDK's own request callback: a failure that a subclass does not handle goes to onFailure.
 */
abstract class SimpleApiRequestCallback<T> : WebApiRequestCallback<T> {
    override fun onConnectionFailure(message: String) = onFailure(message)
    override fun onMemberAuthenticationFailure(message: String) = onFailure(message)
    override fun onMemberStatusValidationFailure(message: String) = onFailure(message)
    override fun onTokenValidationFailure(message: String) = onFailure(message)
    override fun onAppValidationFailure(message: String) = onFailure(message)
}
