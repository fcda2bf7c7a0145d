package jp.co.alnevan.waonpoint.wpsdk.model

/**
 * Its JSON is the cardInfo that authenticate(AuthEventCallback, cardInfo) takes.
 */
data class EncryptedResult(val encryptedCardInfo: String)
