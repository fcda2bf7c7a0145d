/*
 * Stored tokens and smartPhoneManagementId; each may be absent, hence all are nullable.
 */
package jp.co.alnevan.waonpoint.wpsdk.model.internal

internal data class Credential(
    val accessToken: String?,
    val refreshToken: String?,
    val smartPhoneManagementId: String?,
)
