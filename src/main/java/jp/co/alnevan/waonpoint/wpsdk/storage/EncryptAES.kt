/*
 * Encrypts and decrypts strings with an AES-256 GCM key held in the Android Keystore, and creates
 * that key on construction if its alias is missing. Each encrypt uses a fresh 12-byte IV and
 * returns Base64 of the IV followed by the ciphertext and tag. Decrypt splits that layout apart
 * and returns null on any failure instead of throwing, so callers can try another scheme.
 */
package jp.co.alnevan.waonpoint.wpsdk.storage

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.Key
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import jp.co.alnevan.waonpoint.wpsdk.log.LogUtil

internal class EncryptAES {

    /**
     * The Android Keystore must be loaded before use; passing null loads it without a stream or
     * password.
     */
    private fun getKeyStore(): KeyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply {
        load(null)
    }

    /**
     * The key is read again on every cipher setup, and the cast throws if the alias holds no
     * secret-key entry.
     */
    private fun getKey(): Key = getKeyStore().getEntry(KEY_ALIAS, null).let {
        val entry = it as KeyStore.SecretKeyEntry
        entry.secretKey
    }

    init {
        if (!getKeyStore().containsAlias(KEY_ALIAS)) {
            generateEncryptKey()
        }
    }

    /**
     * 暗号化
     *
     * @param value
     */
    fun encrypt(value: String): String {
        val iv = SecureRandom().generateSeed(IV_LENGTH)
        val cipher = getCipherFromIv(iv, Cipher.ENCRYPT_MODE)
        val encrypted = cipher.doFinal(value.toByteArray())
        // For example, a 3-byte value gives 12 IV bytes, 3 cipher bytes and 16 tag bytes, which is
        // 31 bytes or 44 Base64 characters.
        return Base64.encodeToString(iv + encrypted, Base64.NO_WRAP)
    }

    /**
     * 復号化
     *
     * @param encryptedValue
     */
    fun decrypt(encryptedValue: String): String? = try {
        val ivAndEncrypted = Base64.decode(encryptedValue, Base64.NO_WRAP)
        // Input shorter than 12 bytes makes copyOfRange throw, and the catch then turns that into
        // null.
        val iv = ivAndEncrypted.copyOfRange(0, IV_LENGTH)
        val encrypted = ivAndEncrypted.copyOfRange(IV_LENGTH, ivAndEncrypted.size)
        val cipher = getCipherFromIv(iv, Cipher.DECRYPT_MODE)
        String(cipher.doFinal(encrypted))
    } catch (e: Exception) {
        LogUtil.debug("復号エラー $e")
        null
    }

    private fun getCipherFromIv(iv: ByteArray, cipherMode: Int): Cipher {
        return Cipher.getInstance(TRANSFORMATION).also {
            // 128 is the GCM tag length in bits, which matches the 16 tag bytes placed after the
            // ciphertext.
            it.init(cipherMode, getKey(), GCMParameterSpec(128, iv))
        }
    }

    private fun generateEncryptKey() {
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE)
        // Randomized encryption is turned off because encrypt passes its own IV to init, and the
        // Keystore would reject that otherwise. GCM needs no padding.
        val keyGenParameterSpec: KeyGenParameterSpec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        ).setKeySize(256)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(false)
            .build()
        keyGenerator.init(keyGenParameterSpec)
        keyGenerator.generateKey()
    }

    companion object {
        private const val ANDROID_KEY_STORE: String = "AndroidKeyStore"
        private const val TRANSFORMATION: String = "AES/GCM/NoPadding"
        private const val KEY_ALIAS: String = "wp-sdk-aes"
        private const val IV_LENGTH: Int = 12
    }
}
