package com.selvero.xyxpos.ad.data

import java.security.MessageDigest

/** Names of the online ad media cache files. */
internal object EdgeToEdgeBase {
    /**
     * A stable cache file name for one online item: a hash of its id, address and version, so a
     * new version gets a new file, plus the extension of the address (mp4 or jpg when it has none).
     */
    fun fileName(id: String, uri: String, cacheVersion: String, isVideo: Boolean): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$id|$uri|$cacheVersion".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        val extension = uri.substringBefore('?').substringBefore('#').substringAfterLast('/')
            .substringAfterLast('.', "").lowercase()
            .takeIf { it.isNotBlank() && it.length <= 5 && it.all(Char::isLetterOrDigit) }
            ?: if (isVideo) "mp4" else "jpg"
        return "${digest.take(32)}.$extension"
    }
}
