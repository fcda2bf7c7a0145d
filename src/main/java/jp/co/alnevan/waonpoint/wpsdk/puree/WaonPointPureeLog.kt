/*
 * One SDK log entry whose properties are annotated with the PARAM_ keys; severity and message must
 * be given, while time and smartPhoneManagementId default to null.
 */
package jp.co.alnevan.waonpoint.wpsdk.puree

import j4.c_2

import o0.d_2

internal data class WaonPointPureeLog(
    @c_2(PARAM_SDK_TIMESTAMP)
    val time: String? = null,
    @c_2(PARAM_SEVERITY)
    val severity: Severity,
    @c_2(PARAM_MESSAGE)
    val message: String,
    @c_2(PARAM_SMART_PHONE_MANAGEMENT_ID)
    val smartPhoneManagementId: String? = null,
) : d_2 {
    /**
     * Each value equals its constant's name, e.g. WARN carries "WARN".
     */
    enum class Severity(val value: String) {
        INFO("INFO"),
        WARN("WARN"),
        ERROR("ERROR")
    }

    companion object {
        internal const val PARAM_SEVERITY: String = "severity"
        internal const val PARAM_SDK_TIMESTAMP: String = "sdkTimestamp"
        internal const val PARAM_MESSAGE: String = "message"
        internal const val PARAM_SMART_PHONE_MANAGEMENT_ID: String = "smartPhoneManagementId"
    }
}
