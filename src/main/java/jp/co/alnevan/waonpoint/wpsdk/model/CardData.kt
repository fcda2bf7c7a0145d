package jp.co.alnevan.waonpoint.wpsdk.model

import com.google.gson.Gson

/**
 * A WAON card as its holder enters it: the 16-digit card number and the birth date (yyyyMMdd).
 */
data class CardData(val cardNumber: String, val birthDate: String) {
    fun isValid(): Boolean = cardNumber.matches(Regex("\\d{16}")) && birthDate.matches(Regex("\\d{8}"))

    fun toJSONString(): String = Gson().toJson(this)
}
