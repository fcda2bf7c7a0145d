/*
 * Forwards every PageEventCallback call unchanged to the callback it wraps.
 */
package jp.co.alnevan.waonpoint.wpsdk.callback.internal

import jp.co.alnevan.waonpoint.wpsdk.callback.PageEventCallback

internal class InternalPageEventCallback(callback: PageEventCallback) : PageEventCallback by callback
