/*
 * Reads the error_description field of a gateway error reply.
 */
package jp.co.alnevan.waonpoint.wpsdk.model.internal.nativeCooperation

import com.google.gson.annotations.SerializedName

internal data class ApigeeErrorResponse(@SerializedName("error_description") val description: String)
