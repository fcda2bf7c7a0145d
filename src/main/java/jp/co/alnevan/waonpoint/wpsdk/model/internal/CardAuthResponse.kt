/*
 * Pairs an authorization code with its smartPhoneManagementId, as tokenIssue takes them.
 */
package jp.co.alnevan.waonpoint.wpsdk.model.internal

internal data class CardAuthResponse(val authorizationCode: String, val smartPhoneManagementId: String)
