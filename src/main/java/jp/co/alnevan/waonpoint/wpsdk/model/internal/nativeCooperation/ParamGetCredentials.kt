/*
 * What the bridge hands a page: the token, the API key and smartPhoneManagementId.
 */
package jp.co.alnevan.waonpoint.wpsdk.model.internal.nativeCooperation

internal data class ParamGetCredentials(val accessToken: String?, val apiKey: String, val smartPhoneManagementId: String?)
