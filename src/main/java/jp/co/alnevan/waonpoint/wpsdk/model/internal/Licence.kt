package jp.co.alnevan.waonpoint.wpsdk.model.internal

/**
 * The licence file's JSON. oauthData is Base64 of "client_id:secret".
 */
internal data class Licence(val licPart: String, val scope: String, val oauthData: String)
