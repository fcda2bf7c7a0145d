/*
 * The member's gender and postal code; either may be null.
 */
package jp.co.alnevan.waonpoint.wpsdk.model

data class UserProperties(val gender: String?, val zipCode: String?)
