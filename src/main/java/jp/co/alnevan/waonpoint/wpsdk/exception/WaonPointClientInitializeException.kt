/*
 * Thrown when a WaonPointClient cannot be created; the message gives the reason.
 */
package jp.co.alnevan.waonpoint.wpsdk.exception

class WaonPointClientInitializeException(message: String) : Exception(message)
