/*
 * Stores string values in a private SharedPreferences file and encrypts each one with EncryptAES
 * when it is written. A read first tries EncryptAES and, if that gives null, the older Encrypter.
 * A value recovered the second way is written back so that later reads take the first path.
 */
package jp.co.alnevan.waonpoint.wpsdk.storage

import android.content.Context
import android.content.SharedPreferences
import jp.co.alnevan.waonpoint.wpsdk.log.LogUtil

/**
 * [SharedPreferences]の操作を行うクラス。
 */
internal open class PreferenceManager(context: Context) : PersistenceManager {
    private val sharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)

    private val encrypt = EncryptAES()

    override fun get(key: String): String? {
        return sharedPreferences.getString(key, null)?.let { encryptedValue ->
            encrypt.decrypt(encryptedValue) ?: runCatching {
                // Any exception from the older decryption is caught, and if it also fails, get
                // returns null, the same as for a missing key.
                Encrypter().decrypt(encryptedValue) // v1で保存された暗号化データならそちらで復号する
            }.onSuccess {
                // 新しい暗号化にして保存し直す
                LogUtil.debug("v1による復号 $key: ${LogUtil.mask(it)}")
                set(key, it)
            }.getOrNull()
        }
    }

    override fun set(key: String, value: String) {
        setAll(
            mapOf(
                key to value,
            ),
        )
    }

    override fun setAll(values: Map<String, String>) {
        // All entries go into one editor and are committed together by apply, which writes to disk
        // asynchronously.
        sharedPreferences.edit().also { editor ->
            values.forEach { (key, value) ->
                editor.putString(key, encrypt.encrypt(value))
            }
        }.apply()
    }

    companion object {
        private const val PREFERENCE_NAME = "wp_sdk"
    }
}
