/*
 * Prints every entry to logcat under the tag "puree", regardless of LogUtil.isDebug, and returns
 * it unchanged.
 */
package jp.co.alnevan.waonpoint.wpsdk.puree

import android.util.Log

import i4.n_2

import o0.c_2

internal class PrintDebugLogFilter : c_2 {
    override fun apply(jsonLog: n_2): n_2 {
        Log.d("puree", "send puree log: $jsonLog")
        return jsonLog
    }
}
