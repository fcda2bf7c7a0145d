/*
 * Valid only when the encrypted card info is neither null nor blank.
 */
package jp.co.alnevan.waonpoint.wpsdk.model.internal

internal data class CardInfo(val encryptedCardInfo: String?) {
    fun isValid(): Boolean = !encryptedCardInfo.isNullOrBlank()
}
