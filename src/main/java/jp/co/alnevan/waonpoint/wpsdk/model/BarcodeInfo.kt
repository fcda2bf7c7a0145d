/*
 * A barcode value with the point balance; the tests expect thirteen digits.
 */
package jp.co.alnevan.waonpoint.wpsdk.model

data class BarcodeInfo(val value: String, val totalPoint: Long)
