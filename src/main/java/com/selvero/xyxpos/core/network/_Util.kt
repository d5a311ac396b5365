package com.selvero.xyxpos.core.network

/**
 * Authorization value helpers of the backend client.
 */
object _Util {
    /**
     * "abc" and "bearer abc" both give "Bearer abc"; blank input gives "".
     */
    @JvmStatic
    fun normalizeBearer(token: String): String {
        val trimmed = token.trim()
        if (trimmed.isEmpty()) return ""
        val raw = if (trimmed.regionMatches(0, "Bearer ", 0, 7, ignoreCase = true)) {
            trimmed.substring(7).trim()
        } else {
            trimmed
        }
        return "Bearer $raw"
    }
}

internal fun String.normalizeBearer(): String = _Util.normalizeBearer(this)
