package com.selvero.xyxpos.core.update

import com.selvero.xyxpos.core.network.CoreNetwork

/**
 * App-update version and manifest helpers.
 */
object RxJavaPlugins {
    /**
     * True when [candidate] is newer than [local], comparing dot-separated numeric parts left to
     * right ("1.2.10" > "1.2.9"; a missing part counts as 0). A non-numeric part fails.
     */
    @JvmStatic
    fun isNewAppVersion(local: String, candidate: String): Boolean {
        fun parts(version: String): List<Long> =
            version.trim().split('.').map { part ->
                part.trim().toLongOrNull() ?: throw IllegalArgumentException("版本号无效 version=$version")
            }
        val localParts = parts(local)
        val candidateParts = parts(candidate)
        for (index in 0 until maxOf(localParts.size, candidateParts.size)) {
            val l = localParts.getOrElse(index) { 0L }
            val c = candidateParts.getOrElse(index) { 0L }
            if (c != l) return c > l
        }
        return false
    }

    /** The update manifest on the shop backend of the current client configuration. */
    @JvmStatic
    fun appUpdateManifestUrl(): String {
        val base = CoreNetwork.defaultConfig.defaultBaseUrl.trimEnd('/')
        return "$base/app/update/manifest.json"
    }
}
