package jp.co.alnevan.waonpoint.wpsdk.callback.base

/**
 * What every callback of WaonPointClient answers: a failure with its message.
 */
interface WaonPointClientCallback {
    fun onFailure(message: String)
}
