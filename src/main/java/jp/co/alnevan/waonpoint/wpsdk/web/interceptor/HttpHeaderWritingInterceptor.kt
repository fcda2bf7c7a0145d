/*
 * Stamps the API key header onto each OkHttp request and replaces any earlier value.
 * updateApiKeyHeader can swap the key while calls are running, and Volatile makes the swap visible
 * to their threads.
 */
package jp.co.alnevan.waonpoint.wpsdk.web.interceptor

import jp.co.alnevan.waonpoint.wpsdk.web.request.ApiKeyHeader
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Writes the X-WP-API-KEY header on every request.
 */
class HttpHeaderWritingInterceptor(@Volatile private var apiKeyHeader: ApiKeyHeader) : Interceptor {

    fun updateApiKeyHeader(apiKeyHeader: ApiKeyHeader) {
        this.apiKeyHeader = apiKeyHeader
    }

    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request().newBuilder().header(ApiKeyHeader.HEADER_NAME, apiKeyHeader.apiKey).build())
}
