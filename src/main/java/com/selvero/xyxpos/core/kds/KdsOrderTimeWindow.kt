/*
 * Resolves an order's batch time as epoch milliseconds by parsing its order time, or its create
 * time as a fallback, against fixed wall-clock patterns in UTC.
 */
package com.selvero.xyxpos.core.kds

import com.selvero.xyxpos.core.util.CoreDateTimeFormatter

import java.util.Locale
import java.util.TimeZone

abstract class KdsOrderTimeWindow private constructor() {
    companion object {
        @JvmField
        val ORDER_TIME_PATTERNS = listOf(
            "yyyy-MM-dd HH:mm:ss.SSS",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy/MM/dd HH:mm:ss.SSS",
            "yyyy/MM/dd HH:mm:ss",
            "yyyy/MM/dd HH:mm",
        )

        @JvmStatic
        fun resolveBatchMillis(orderTime: String?, createTime: String?): Long? {
            // A blank orderTime falls back to createTime, but a non-blank orderTime that fails to
            // parse returns null without trying createTime.
            val raw = orderTime?.trim()?.takeIf(String::isNotBlank) ?: createTime
                ?.trim()
                ?.takeIf(String::isNotBlank)
                ?: return null
            return CoreDateTimeFormatter.parseFirstOrNullInTimeZone(
                value = raw,
                patterns = ORDER_TIME_PATTERNS,
                timeZone = TimeZone.getTimeZone("UTC"),
                locale = Locale.US,
            )?.time
        }
    }
}
