/*
 * Writes to logcat under the tag WPSDK: warn always writes, debug only when isDebug is true, and
 * mask and maskUrl shorten values.
 */
package jp.co.alnevan.waonpoint.wpsdk.log

import android.util.Log

class LogUtil {
    companion object {
        private const val TAG = "WPSDK"
            private const val MASK_LENGTH = 4
        fun isDebug(): Boolean {
            // デバッグログ出力は無効にする
            return false
        }

        fun debug(message: String) {
            if (isDebug()) {
                Log.d(TAG, message)
            }
        }

        fun warn(message: String) {
            Log.w(TAG, message)
        }

        /**
         * Keeps only the last four characters, e.g. "abcd1234" gives "1234"; null gives "" and
         * shorter input comes back as is.
         */
        fun mask(s: String?): String {
            if (s == null) return ""
            if (s.length <= MASK_LENGTH) return s
            return s.substring(s.length - MASK_LENGTH)
        }

        /**
         * Cuts at the first "?", e.g. "h/p?q=1" gives "h/p".
         */
        fun maskUrl(s: String?): String {
            if (s == null) return ""
            return s.split("?"
            ).firstOrNull() ?: ""
        }
    }
}
