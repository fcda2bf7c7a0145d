package jp.co.alnevan.waonpoint.wpsdk.model

/**
 * The authenticated card, its number masked but for the last four digits.
 */
data class AuthCardSummary(val maskedCardNumber: String, val authDate: String?)
