/*
 * Forwards every WebApiRequestCallback call unchanged to the wrapped callback, for any response
 * type.
 */
package jp.co.alnevan.waonpoint.wpsdk.callback.internal

import jp.co.alnevan.waonpoint.wpsdk.callback.WebApiRequestCallback

internal class InternalWebApiCallback<T>(callback: WebApiRequestCallback<T>) : WebApiRequestCallback<T> by callback
