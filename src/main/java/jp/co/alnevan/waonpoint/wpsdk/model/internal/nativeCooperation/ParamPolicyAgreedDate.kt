/*
 * A page's policy agreement date, which later shows up in the API key header.
 */
package jp.co.alnevan.waonpoint.wpsdk.model.internal.nativeCooperation

internal data class ParamPolicyAgreedDate(val policyAgreedDate: String)
