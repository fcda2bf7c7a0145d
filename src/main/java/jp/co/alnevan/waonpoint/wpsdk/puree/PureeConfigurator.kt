/*
 * Builds the SDK's log pipeline. createLogger passes WaonPointPureeLog and an OutBufferedLogcat
 * that posts through postMethod to b, with AddCommonParamsFilter and then PrintDebugLogFilter
 * attached. It builds the logger with a() and calls c() on it. configure hands that logger to
 * a_2.b, bringing the app context, credential id, storage manager, hardware id and post function
 * together in one place.
 */
package jp.co.alnevan.waonpoint.wpsdk.puree

import android.content.Context

import jp.co.alnevan.waonpoint.wpsdk.callback.WebApiRequestCallback
import jp.co.alnevan.waonpoint.wpsdk.model.ApiResponse
import jp.co.alnevan.waonpoint.wpsdk.storage.WaonPointStorageManager

import o0.a_2
import o0.b_2

internal class PureeConfigurator {

    private fun createLogger(
        context: Context,
        credentialId: String?,
        manager: WaonPointStorageManager,
        hwid: String,
        postMethod: (String, WebApiRequestCallback<ApiResponse>) -> Unit,
    ): b_2 {
        val logger = b_2.b_3(context).run {
            b(
                WaonPointPureeLog::class.java,
                OutBufferedLogcat(postMethod).withFilters(
                    listOf(
                        AddCommonParamsFilter(
                            credentialId = credentialId,
                            waonPointStorageManager = manager,
                            hwid = hwid
                        ),
                        PrintDebugLogFilter(),
                    )
                )
            )
        }.a()
        logger.c()
        return logger
    }

    /**
     * log送信用にpureeをconfigurationする。
     *
     * @param context An application context.
     * @param credentialId An id for [Credential].
     * @param waonPointStorageManager A storage manager.
     * @param hwid A hardware id.
     */
    internal fun configure(
        context: Context,
        credentialId: String?,
        waonPointStorageManager: WaonPointStorageManager,
        hwid: String,
        postMethod: (String, WebApiRequestCallback<ApiResponse>) -> Unit,
    ) {
        // Each call builds new filter and output instances, so a changed credentialId or hwid
        // applies only after configure runs again.
        a_2.b(
                createLogger(
                    context = context,
                    credentialId = credentialId,
                    manager = waonPointStorageManager,
                    hwid = hwid,
                    postMethod = postMethod
                )
            )
    }
}
