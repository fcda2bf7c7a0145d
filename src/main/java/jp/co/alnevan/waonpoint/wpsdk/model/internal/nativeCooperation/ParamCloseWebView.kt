/*
 * A page's request to close, with an optional error type and a message.
 */
package jp.co.alnevan.waonpoint.wpsdk.model.internal.nativeCooperation

internal data class ParamCloseWebView(val errorType: String?, val message: String)
