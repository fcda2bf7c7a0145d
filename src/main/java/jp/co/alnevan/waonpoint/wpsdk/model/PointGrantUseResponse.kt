/*
 * Result of granting or using points: the transaction ID and the new balance.
 */
package jp.co.alnevan.waonpoint.wpsdk.model

data class PointGrantUseResponse(val transactionId: String, val totalPoint: Long)
