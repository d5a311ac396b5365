/*
 * Picks the backend base URL and resolves image URLs against a separate image base, checking each
 * result through CoreTransportSecurityPolicy with plain http allowed. defaultBaseUrl either
 * returns the override or derives both bases from the build environment. It is the only place the
 * image base is reassigned, so resolveImageUrl uses whatever base the last non-override call left.
 */
package com.selvero.xyxpos.core.network

import kotlinx.coroutines.flow.MutableSharedFlow

object PosNetworkConfig {
    val imageBaseUrlUpdates = MutableSharedFlow<String>(extraBufferCapacity = 1)

    /**
     * The base-URL setting: when set (for instance to the shop backend on this machine,
     * http://127.0.0.1:port/), it replaces the build environment's backend.
     */
    @Volatile
    var baseUrlOverride: String? = null

    fun defaultBaseUrl(): String {
        // An override returns early and leaves activeImageBaseUrl at its previous value.
        baseUrlOverride?.takeIf { it.isNotBlank() }?.let { override ->
            return CoreTransportSecurityPolicy.requireSecureHttpUrl(override.trim(), allowLocalDebug = true)
        }
        val buildEnv = normalizeBuildConfigValue("PROD")
        val countryCode = normalizeBuildConfigValue("OUV")
        activeImageBaseUrl = resolveDefaultImageUrl(buildEnv)
        return CoreTransportSecurityPolicy.requireSecureHttpUrl(
            resolveDefaultBaseUrl(buildEnv, countryCode),
            allowLocalDebug = true
        )
    }

    /**
     * Example: "\"uat-1\"" becomes "UAT_1".
     */
    fun normalizeBuildConfigValue(value: String): String =
        value.replace("\"", "").trim().uppercase().replace('-', '_')

    internal fun resolveDefaultBaseUrl(buildEnv: String, countryCode: String): String {
        // Any name not listed, including unnormalized ones such as "prod", takes the else branch.
        return when (buildEnv) {
            "DEV" -> "http://192.168.4.63:8080"
            "UAT" -> "http://uat-gateway.example:20003/"
            "PROD" -> "https://backend.example/api/"
            "STAGING" -> "http://192.168.4.63:8080"
            else -> "http://192.168.4.63:8080"
        }
    }

    /**
     * Starts from the image base for the normalized "PROD" value, so it already holds a value
     * before defaultBaseUrl first runs.
     */
    @Volatile
    private var activeImageBaseUrl: String =
        resolveDefaultImageUrl(normalizeBuildConfigValue("PROD"))

    internal fun resolveDefaultImageUrl(buildEnv: String): String = when (buildEnv) {
        "UAT", "PROD" -> "https://images.example"
        else -> "http://192.168.4.16:9300"
    }

    fun resolveImageUrl(url: String?): String? {
        val value = url?.trim()?.takeIf { it.isNotBlank() } ?: return null
        val resolved = when {
            value.startsWith("http://", ignoreCase = true) || value.startsWith("https://", ignoreCase = true) ->
                value
            value.startsWith("//") ->
                "${activeImageBaseUrl.trim().substringBefore("://").takeIf { it.equals("https", true) || it.equals("http", true) } ?: "https"}:$value"
            else -> {
                val base = activeImageBaseUrl.trim().ifBlank { return null }.trimEnd('/')
                "$base/${value.trimStart('/')}"
            }
        }
        // A result that fails validation throws instead of returning null.
        return CoreTransportSecurityPolicy.requireSecureHttpUrl(resolved, allowLocalDebug = true)
    }
}
