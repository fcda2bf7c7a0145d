package jp.co.alnevan.waonpoint.wpsdk.callback

import jp.co.alnevan.waonpoint.wpsdk.callback.base.WaonPointClientCallback

/**
 * Outcomes of a WAON point API request. They arrive on OkHttp's threads.
 */
interface WebApiRequestCallback<T> : WaonPointClientCallback {
    fun onSuccess(response: T)
    fun onConnectionFailure(message: String)
    fun onMemberAuthenticationFailure(message: String)
    fun onMemberStatusValidationFailure(message: String)
    fun onTokenValidationFailure(message: String)
    fun onAppValidationFailure(message: String)
}
