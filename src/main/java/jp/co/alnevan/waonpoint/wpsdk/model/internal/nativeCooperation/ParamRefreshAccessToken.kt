/*
 * The new access token that the bridge returns after a refresh.
 */
package jp.co.alnevan.waonpoint.wpsdk.model.internal.nativeCooperation

internal data class ParamRefreshAccessToken(val accessToken: String)
