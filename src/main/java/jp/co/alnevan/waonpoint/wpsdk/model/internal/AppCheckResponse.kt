/*
 * The app check reply: a required state plus an optional limit, cooperation type and skip flag.
 */
package jp.co.alnevan.waonpoint.wpsdk.model.internal

internal data class AppCheckResponse(
    val state: String,
    val authLimitNumber: Int?,
    val clubOrgCooperationType: Int?,
    val policySkipFlag: Boolean?,
)
