/*
 * Adds shared headers to each outgoing request, decides which shopId it carries, and adds
 * Authorization unless the URL is token-free. The config is read fresh on every call, and its
 * dynamic headers override its common headers.
 */
package com.selvero.xyxpos.core.network


import okhttp3.Interceptor
import okhttp3.Response

class CoreNetworkHeaderInterceptor(
    private val configProvider: () -> CoreNetworkConfig,
) : Interceptor {

    /** Reads the client's current default config on every request. */
    constructor() : this({ CoreNetwork.defaultConfig })

    override fun intercept(chain: Interceptor.Chain): Response {
        val config = configProvider()
        val originalRequest = chain.request()
        // A missing header gives false, and any casing of "true" counts as true.
        val skipShopContext = originalRequest.header("X-Core-Skip-Shop-Context").equals("true", ignoreCase = true)
        val dynamicHeaders = config.dynamicHeadersProvider?.invoke().orEmpty()
        val shouldStripAmbientShopIdFromPresetHeaders = XLog.shouldEnforceTrustedShopContext(
            enforceTrustedShopContext = config.enforceTrustedShopContext,
            candidateShopContextSources = config.commonHeaders.keys,
            existingShopContextSources = dynamicHeaders.keys,
        )
        // Dynamic headers win; the common headers are checked only when shopContextValue finds
        // nothing in the dynamic ones.
        val trustedShopContextHeaderValue =
            shopContextValue(dynamicHeaders) ?: shopContextValue(config.commonHeaders)
        val requestBuilder = originalRequest.newBuilder().apply {
            header("Content-Type", "application/json")
            if (skipShopContext || shouldStripAmbientShopIdFromPresetHeaders) {
                removeHeader("shopId")
            }
            // header() replaces existing values, so config headers override the request's own
            // headers of the same name; shopId in any casing is never copied here.
            config.commonHeaders.forEach { (key, value) ->
                if (!key.equals("shopId", ignoreCase = true)) {
                    header(key, value)
                }
            }
            dynamicHeaders.forEach { (key, value) ->
                if (!key.equals("shopId", ignoreCase = true)) {
                    header(key, value)
                }
            }
            // Example: with enforcement on, no skip header and a dynamic shopId "7", the request's
            // shopId is removed and replaced by "7". Without enforcement, the request keeps its
            // own shopId.
            if (
                !skipShopContext &&
                shouldStripAmbientShopIdFromPresetHeaders &&
                !trustedShopContextHeaderValue.isNullOrBlank()
            ) {
                header("shopId", trustedShopContextHeaderValue)
            }
        }.build().newBuilder()

        // A token-free path only stops a token from being added; any Authorization header already
        // on the request stays.
        val authToken = if (XLog.isTokenFreePath(originalRequest.url, config.tokenFreePathKeywords)) {
            null
        } else {
            config.accessTokenProvider?.invoke()
        }
        if (!authToken.isNullOrBlank()) {
            requestBuilder.header("Authorization", authToken.normalizeBearer())
        }
        return chain.proceed(requestBuilder.build())
    }
}
