/*
 * Carries only a reply's status, which may be null.
 */
package jp.co.alnevan.waonpoint.wpsdk.model

data class ApiResponse(val status: String?)
