/*
 * Output of type buffered_logcat that sends a batch of log entries through the injected method.
 * emit passes the array to a new n_2 body with the key "messages", then hands the body's string
 * and a callback to method. Each callback outcome becomes either result.b() or result.a().
 */
package jp.co.alnevan.waonpoint.wpsdk.puree

import i4.h_2
import i4.n_2

import jp.co.alnevan.waonpoint.wpsdk.callback.WebApiRequestCallback
import jp.co.alnevan.waonpoint.wpsdk.model.ApiResponse

import r0.a_2
import r0.b_2

/**
 * Puree の Output を拡張する
 */
internal class OutBufferedLogcat(
    private val method: (String, WebApiRequestCallback<ApiResponse>) -> Unit,
) :
    b_2() {

    companion object {
        const val TYPE = "buffered_logcat"
    }

    override fun type(): String {
        return TYPE
    }

    override fun configure(conf: a_2): a_2 {
        conf.d(1000)
        conf.e(10)
        conf.f(3)
        return conf
    }

    override fun emit(jsonArray: h_2, result: p0.a_2) {
        // onSuccess and onAppValidationFailure call result.b(); connection, token, member status
        // and other failures call result.a().
        val callback: WebApiRequestCallback<ApiResponse> =
            object : WebApiRequestCallback<ApiResponse> {
                override fun onSuccess(response: ApiResponse) {
                    result.b()
                }

                override fun onConnectionFailure(message: String) {
                    result.a()
                }

                override fun onTokenValidationFailure(message: String) {
                    result.a()
                }

                override fun onMemberStatusValidationFailure(message: String) {
                    result.a()
                }

                override fun onAppValidationFailure(message: String) {
                    // バリデーションエラーはリトライしない
                    result.b()
                }

                override fun onFailure(message: String) {
                    result.a()
                }
            }
        val body = n_2()
        body.q("messages", jsonArray)
        // An exception thrown by method itself is reported with result.a(), the same as a failed
        // request.
        try {
            method.invoke(body.toString(), callback)
        } catch (e: Exception) {
            result.a()
        }
    }
}
