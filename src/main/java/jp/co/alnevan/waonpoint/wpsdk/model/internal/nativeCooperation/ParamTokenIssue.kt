/*
 * The code and management ID that a page passes on for token issue.
 */
package jp.co.alnevan.waonpoint.wpsdk.model.internal.nativeCooperation

internal data class ParamTokenIssue(val authorizationCode: String, val smartPhoneManagementId: String)
