/*
 * Tells whether the membership ended as deleted or forceDeleted.
 */
package jp.co.alnevan.waonpoint.wpsdk.model

data class DiscontinueResult(val type: Type)
