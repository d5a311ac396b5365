/*
 * Holds the shop's time zone id in a process-wide state flow and converts date-time text to and
 * from a fixed UTC storage form. updateShopTimeZoneId checks each requested id against the
 * runtime's known ids, so the flow only ever holds such an id or "UTC". Parsing trims the text,
 * rewrites the 'T' separator and the fractional seconds, then tries a fixed list of patterns in
 * the caller's zone. The storage helpers pin that zone to UTC and write dates back as "yyyy-MM-dd
 * HH:mm:ss". All state lives in the companion object, so every caller shares it.
 */
package com.selvero.xyxpos.core.util

import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

abstract class CoreTimeManager {
    companion object {
        private val utcTimeZone: TimeZone = TimeZone.getTimeZone("UTC")
        /**
         * The id set is captured once when the class loads, so each later check is a set lookup.
         */
        private val availableTimeZoneIds: Set<String> = TimeZone.getAvailableIDs().toSet()
        private val _shopTimeZoneIdState = MutableStateFlow("UTC")
        val shopTimeZoneIdState: StateFlow<String> = _shopTimeZoneIdState.asStateFlow()

        fun currentShopTimeZone(): TimeZone = TimeZone.getTimeZone(_shopTimeZoneIdState.value)

        fun updateShopTimeZoneId(timeZoneId: String?) {
            // Observers of shopTimeZoneIdState see the resolved id, never the raw argument.
            _shopTimeZoneIdState.value = resolveTimeZoneId(timeZoneId)
        }

        fun currentUtcDateTime(): String = formatUtcDateTime(System.currentTimeMillis())

        /**
         * Output is in UTC whatever the shop zone is.
         */
        fun formatUtcDateTime(
            timeMillis: Long,
            locale: Locale = Locale.US,
        ): String =
            CoreDateTimeFormatter.formatInTimeZone(
                Date(timeMillis),
                "yyyy-MM-dd HH:mm:ss",
                utcTimeZone,
                locale,
                false,
            )

        fun parseDateTime(
            value: String?,
            timeZone: TimeZone,
        ): Date? {
            val raw = value
                ?.trim()
                .orEmpty()
            // Null or whitespace-only input returns null before any pattern is tried.
            if (raw.isBlank()) {
                return null
            }
            val normalized = normalizeDateTimeText(raw)
            return CoreDateTimeFormatter.parseFirstOrNullInTimeZone(
                value = normalized,
                patterns = DATE_TIME_PATTERNS,
                timeZone = timeZone,
                locale = Locale.US,
            )
        }

        fun parseStorageDateTimeMillis(value: String?): Long? =
            parseDateTime(value = value, timeZone = utcTimeZone)
                ?.time

        /**
         * Text that does not parse is returned as the original untrimmed value, not as null; null
         * input gives null.
         */
        fun utcDateTimeToStorage(value: String?): String? =
            value
                ?.trim()
                ?.let { raw ->
                    parseDateTime(value = raw, timeZone = utcTimeZone)
                        ?.let { parsed ->
                            CoreDateTimeFormatter.formatInTimeZone(
                                parsed,
                                "yyyy-MM-dd HH:mm:ss",
                                utcTimeZone,
                                Locale.US,
                                false,
                            )
                        }
                        ?: value
                }

        internal fun resolveTimeZoneId(timeZoneId: String?): String {
            val candidate = timeZoneId
                ?.trim()
                ?.takeIf { it.isNotBlank() }
            // A null, blank or unknown id falls back to "UTC"; " Europe/Paris " is trimmed and
            // kept only if it is in availableTimeZoneIds.
            return when {
                candidate == null -> "UTC"
                candidate in availableTimeZoneIds -> candidate
                else -> "UTC"
            }
        }

        // Swaps the ISO 'T' separator for a space and cuts or pads the fraction to three digits.
        private fun normalizeDateTimeText(raw: String): String {
            val normalized = raw.replace('T', ' ')
            // Only the first dot is treated as the start of the fraction.
            val dotIndex = normalized.indexOf('.')
            if (dotIndex < 0) {
                return normalized
            }
            val tail = normalized.substring(dotIndex + 1)
            // A tail of "5Z" gives "5", padded to "500"; "123456" is cut to "123". Anything after
            // the digits, such as a zone suffix, is dropped.
            val cleanFraction = tail.takeWhile(Char::isDigit)
            val fraction = cleanFraction
                .take(3)
                .padEnd(3, '0')
            return normalized.substring(startIndex = 0, endIndex = dotIndex) + "." + fraction
        }

        /**
         * After normalization, any fraction has exactly three digits, so inputs with a fraction
         * fit the .SSS variants. The slash and day-first layouts accept other input styles.
         */
        private val DATE_TIME_PATTERNS = listOf(
            "yyyy-MM-dd HH:mm:ss.SSS",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy/MM/dd HH:mm:ss.SSS",
            "yyyy/MM/dd HH:mm:ss",
            "yyyy/MM/dd HH:mm",
            "dd/MM/yyyy HH:mm:ss.SSS",
            "dd/MM/yyyy HH:mm:ss",
            "dd/MM/yyyy HH:mm",
        )
    }
}
