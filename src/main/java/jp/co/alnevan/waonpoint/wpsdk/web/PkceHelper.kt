/*
 * Produces the PKCE values for the authorization code flow: a random code verifier, and the code
 * challenge derived from it. The challenge is the SHA-256 digest of the verifier's ASCII bytes,
 * Base64URL-encoded without padding or line breaks. Both steps use the same Base64 flags, so the
 * two strings share one alphabet.
 */
package jp.co.alnevan.waonpoint.wpsdk.web

import android.util.Base64
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom

object PkceHelper {
    private val US_ASCII = "US-ASCII"

    private val CODE_CHALLENGE_METHOD = "SHA-256"

    fun generateCodeVerifier(): String {
        val random = SecureRandom()
        // 32 random bytes encode to 43 Base64URL characters once padding is dropped.
        val bytes = ByteArray(32)
        random.nextBytes(bytes)
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    fun calcCodeChallenge(codeVerifier: String): String {
        // Gives the same result for the same verifier, so the server can check the verifier
        // against the challenge it was sent.
        val digest = getDigest(getASCIIBytes(codeVerifier))
        return getBase64String(digest)
    }

    private fun getBase64String(source: ByteArray): String {
        return Base64.encodeToString(source, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    private fun getASCIIBytes(value: String): ByteArray {
        try {
            return value.toByteArray(charset(US_ASCII))
        } catch (e: UnsupportedEncodingException) {
            // The failure is rethrown as an unchecked IllegalStateException, so callers need no
            // checked-exception handling.
            throw IllegalStateException("could not convert string to ascii byte array", e)
        }

    }

    private fun getDigest(input: ByteArray): ByteArray {
        try {
            val messageDigest = MessageDigest.getInstance(CODE_CHALLENGE_METHOD)
            // The whole input array is hashed; the 32-byte result encodes to a 43-character
            // challenge.
            messageDigest.update(input, 0, input.size)
            return messageDigest.digest()
        } catch (e: NoSuchAlgorithmException) {
            throw IllegalStateException("failed to get SHA-256 signature", e)
        }

    }
}
