/*
 * The point balance as fetchPointInfo returns it.
 */
package jp.co.alnevan.waonpoint.wpsdk.model

data class PointInfo(val totalPoint: Long)
