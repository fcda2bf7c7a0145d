/*
 * Encrypts and decrypts strings with AES-CBC, using a key and an IV that come from native
 * functions and are read once per instance.
 */
package jp.co.alnevan.waonpoint.wpsdk.storage

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 保存情報を暗号化／復号する。
 *
 */
internal class Encrypter {

    /**
     * The native library must load before the key and IV initializers call into it, and Kotlin
     * runs this block first because it is declared first.
     */
    init {
        System.loadLibrary("amk-wp-sdk-native-lib")
    }

    private val key = getSecret()
    private val iv = getIV()

    /**
     * 暗号化
     */
    fun encrypt(value: String): String = Base64.encodeToString(process(Cipher.ENCRYPT_MODE, key, iv, value.toByteArray()), Base64.NO_WRAP)

    /**
     * 復号
     */
    fun decrypt(encryptedValue: String) = process(Cipher.DECRYPT_MODE, key, iv, Base64.decode(encryptedValue, Base64.NO_WRAP)).toString(Charsets.UTF_8)

    /**
     * The key and IV are used as their string bytes, so their lengths must suit AES. Bad input
     * makes init or doFinal throw.
     */
    private fun process(mode: Int, key: String, iv: String, data: ByteArray) = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
        init(
            mode,
            SecretKeySpec(key.toByteArray(), "AES"),
            IvParameterSpec(iv.toByteArray()),
        )
    }.doFinal(data)

    private external fun getSecret(): String
    private external fun getIV(): String
}
