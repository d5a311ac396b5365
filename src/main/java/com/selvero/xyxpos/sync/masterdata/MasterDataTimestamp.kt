package com.selvero.xyxpos.sync.masterdata

import java.time.Instant

/**
 * Reads row values that carry epoch milliseconds (or numeric ids read the same way).
 */
internal object MasterDataTimestamp {
    /**
     * A Number or numeric text is taken as epoch milliseconds; other text is read as an ISO-8601
     * instant. Null, blank or unreadable values give null.
     */
    fun parseInstant(value: Any?): Instant? = when (value) {
        null -> null
        is Number -> Instant.ofEpochMilli(value.toLong())
        is String -> value.trim().takeIf { it.isNotEmpty() }?.let { text ->
            text.toLongOrNull()?.let(Instant::ofEpochMilli)
                ?: runCatching { Instant.parse(text) }.getOrNull()
        }
        else -> null
    }
}
