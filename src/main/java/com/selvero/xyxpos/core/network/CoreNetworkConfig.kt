/*
 * Holds the settings for the core network layer: a base URL and cleartext switch, connect, read
 * and write timeouts in seconds plus a whole-request timeout in milliseconds, logging switches
 * with a body size cap, fixed and provider-supplied headers and params, token providers, path
 * keywords exempt from tokens, and extra OkHttp interceptors. Every property has a default, so
 * callers override only what they need through named arguments or copy. hashCode and toString are
 * written by hand and add two fixed slots besides the declared properties, while equals stays
 * generated.
 */
package com.selvero.xyxpos.core.network

import okhttp3.Interceptor

/**
 * Generated equals, copy and componentN cover all twenty declared properties; function-typed
 * providers compare by their own equals, so two configs built with separately created lambdas are
 * unequal even when the lambdas behave alike.
 */
data class CoreNetworkConfig(
    val defaultBaseUrl: String = "https://localhost/",
    val allowCleartextHttp: Boolean = true,
    val connectTimeoutSeconds: Long = 15L,
    val readTimeoutSeconds: Long = 20L,
    val writeTimeoutSeconds: Long = 20L,
    val requestTimeoutMillis: Long = 20_000L,
    val enableLog: Boolean = false,
    val logFullBodyText: Boolean = false,
    val logEndpointBodiesInDebug: Boolean = false,
    val maxLogBodyBytes: Long = 1024L * 1024L,
    val showSensitiveDataInDebugLog: Boolean = false,
    val commonHeaders: Map<String, String> = emptyMap(),
    val commonParams: Map<String, String> = emptyMap(),
    val dynamicHeadersProvider: (() -> Map<String, String>)? = null,
    val dynamicParamsProvider: (() -> Map<String, String>)? = null,
    val enforceTrustedShopContext: Boolean = false,
    val accessTokenProvider: (() -> String?)? = null,
    val tokenRefreshProvider: (() -> String?)? = null,
    val tokenFreePathKeywords: List<String> = DEFAULT_TOKEN_FREE_PATH_KEYWORDS,
    val interceptors: List<Interceptor> = emptyList()
) {
    /**
     * Folds the properties in declaration order with the multiply-by-31 step, with null providers
     * counting as 0; equal configs feed identical values into every step, so this agrees with the
     * generated equals.
     */
    override fun hashCode(): Int {
        var result = defaultBaseUrl.hashCode()
        result = result * 31 + allowCleartextHttp.hashCode()
        result = result * 31 + connectTimeoutSeconds.hashCode()
        result = result * 31 + readTimeoutSeconds.hashCode()
        result = result * 31 + writeTimeoutSeconds.hashCode()
        result = result * 31 + requestTimeoutMillis.hashCode()
        result = result * 31 + enableLog.hashCode()
        result = result * 31 + logFullBodyText.hashCode()
        result = result * 31 + logEndpointBodiesInDebug.hashCode()
        result = result * 31 + maxLogBodyBytes.hashCode()
        result = result * 31 + showSensitiveDataInDebugLog.hashCode()
        result = result * 31 + commonHeaders.hashCode()
        result = result * 31 + commonParams.hashCode()
        result = result * 31 + (dynamicHeadersProvider?.hashCode() ?: 0)
        result = result * 31 + (dynamicParamsProvider?.hashCode() ?: 0)
        result = result * 31 + enforceTrustedShopContext.hashCode()
        result = result * 31 + (accessTokenProvider?.hashCode() ?: 0)
        // loginTokenProvider slot, always null
        result = result * 31
        // skipProtectedRequestWhenTokenMissing slot, always false
        result = result * 31 + false.hashCode()
        // The two fixed slots above still multiply the running result by 31, so removing them
        // changes the hash of every config even though no property is involved.
        result = result * 31 + (tokenRefreshProvider?.hashCode() ?: 0)
        result = result * 31 + tokenFreePathKeywords.hashCode()
        result = result * 31 + interceptors.hashCode()
        return result
    }

    /**
     * Header and param maps print their full contents, while providers print only their function
     * objects' default text, never the values they return.
     */
    override fun toString(): String {
        return "CoreNetworkConfig(" +
            "defaultBaseUrl=$defaultBaseUrl, " +
            "allowCleartextHttp=$allowCleartextHttp, " +
            "connectTimeoutSeconds=$connectTimeoutSeconds, " +
            "readTimeoutSeconds=$readTimeoutSeconds, " +
            "writeTimeoutSeconds=$writeTimeoutSeconds, " +
            "requestTimeoutMillis=$requestTimeoutMillis, " +
            "enableLog=$enableLog, " +
            "logFullBodyText=$logFullBodyText, " +
            "logEndpointBodiesInDebug=$logEndpointBodiesInDebug, " +
            "maxLogBodyBytes=$maxLogBodyBytes, " +
            "showSensitiveDataInDebugLog=$showSensitiveDataInDebugLog, " +
            "commonHeaders=$commonHeaders, " +
            "commonParams=$commonParams, " +
            "dynamicHeadersProvider=$dynamicHeadersProvider, " +
            "dynamicParamsProvider=$dynamicParamsProvider, " +
            "enforceTrustedShopContext=$enforceTrustedShopContext, " +
            "accessTokenProvider=$accessTokenProvider, " +
            "loginTokenProvider=null, " +
            "skipProtectedRequestWhenTokenMissing=false, " +
            "tokenRefreshProvider=$tokenRefreshProvider, " +
            "tokenFreePathKeywords=$tokenFreePathKeywords, " +
            "interceptors=$interceptors" +
            ")"
    }

    companion object {
        /**
         * Exposed as a static field for Java callers; it is the default for tokenFreePathKeywords
         * and holds a single path keyword.
         */
        @JvmField
        val DEFAULT_TOKEN_FREE_PATH_KEYWORDS: List<String> = listOf("/auth/oauth2/token")
    }
}
