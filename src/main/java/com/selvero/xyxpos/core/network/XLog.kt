package com.selvero.xyxpos.core.network

import okhttp3.HttpUrl

/**
 * Request classification used by the header and token-refresh interceptors.
 */
object XLog {
    /** True when the path contains one of the keywords, e.g. "/auth/oauth2/token". */
    @JvmStatic
    fun isTokenFreePath(url: HttpUrl, keywords: List<String>): Boolean {
        val path = url.encodedPath
        return keywords.any { it.isNotBlank() && path.contains(it, ignoreCase = true) }
    }

    /**
     * The shop context is enforced only when the config asks for it and one of the header sources
     * carries a shopId: the request's own shopId is then replaced by the trusted one.
     */
    @JvmStatic
    fun shouldEnforceTrustedShopContext(
        enforceTrustedShopContext: Boolean,
        candidateShopContextSources: Set<String>,
        existingShopContextSources: Set<String>,
    ): Boolean {
        if (!enforceTrustedShopContext) return false
        return (candidateShopContextSources + existingShopContextSources)
            .any { it.equals("shopId", ignoreCase = true) }
    }
}

/** Value of the last "shopId" entry, matched ignoring case. */
internal fun shopContextValue(headers: Map<String, String>): String? =
    headers.entries.lastOrNull { it.key.equals("shopId", ignoreCase = true) }?.value
