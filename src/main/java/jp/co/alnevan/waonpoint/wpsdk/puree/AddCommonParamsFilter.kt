/*
 * Filter that apply runs on each log entry before it is sent. It passes the current time under
 * sdkTimestamp, adds the smartPhoneManagementId when a credential is stored for credentialId, and
 * rebuilds the message around the hardware id. It returns the same object.
 */
package jp.co.alnevan.waonpoint.wpsdk.puree

import i4.n_2

import java.text.SimpleDateFormat
import java.util.Locale

import jp.co.alnevan.waonpoint.wpsdk.storage.WaonPointStorageManager

import o0.c_2

/**
 * Add common parameters to log messages before post to server.
 * - add sdkTimestamp
 */
internal class AddCommonParamsFilter(
    private val credentialId: String?,
    private val waonPointStorageManager: WaonPointStorageManager,
    private val hwid: String
) :
    c_2 {

    override fun apply(jsonLog: n_2): n_2 {
        jsonLog.s(
            WaonPointPureeLog.PARAM_SDK_TIMESTAMP,
            SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.JAPAN
            ).format(System.currentTimeMillis())
        )
        waonPointStorageManager.loadCredential(credentialId)?.let {
            jsonLog.s(WaonPointPureeLog.PARAM_SMART_PHONE_MANAGEMENT_ID, it.smartPhoneManagementId)
        }
        val message = jsonLog.u(WaonPointPureeLog.PARAM_MESSAGE)
        jsonLog.v(WaonPointPureeLog.PARAM_MESSAGE)
        // For example, hwid "H1" and message "boot" give "HWID:H1; MSG: boot".
        jsonLog.s(
            WaonPointPureeLog.PARAM_MESSAGE,
            "HWID:$hwid; MSG: $message"
        )
        return jsonLog
    }
}
