/*
 * Formats and parses dates with SimpleDateFormat instances cached per thread, keyed by pattern,
 * locale, time zone id and leniency. format renders in the shop time zone from CoreTimeManager,
 * while formatInTimeZone takes the zone and leniency from the caller. parseUtcDateTimeOrNull
 * normalizes a timestamp's separator and fraction, then hands it to parseFirstOrNullInTimeZone.
 * That function tries each pattern strictly and accepts only a parse that consumes the whole text.
 * Every public path gets its instance through formatter, so instances are reused within a thread
 * but never shared between threads.
 */
package com.selvero.xyxpos.core.util

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone

object CoreDateTimeFormatter {

    /**
     * Identifies one configured formatter; the locale is reduced to its toString form and the zone
     * to its id, so equal strings reuse the same cached instance.
     */
    private data class FormatterKey(
        val pattern: String,
        val localeKey: String,
        val timeZoneId: String,
        val lenient: Boolean
    )

    // SimpleDateFormat is not thread-safe, so every thread keeps its own formatters.
    private val formatterCache = object : ThreadLocal<LinkedHashMap<FormatterKey, SimpleDateFormat>>() {
        override fun initialValue(): LinkedHashMap<FormatterKey, SimpleDateFormat> = LinkedHashMap()
    }
    /**
     * Parsed timestamps are read as UTC whatever the device or shop zone is.
     */
    private val UTC_TIME_ZONE: TimeZone = TimeZone.getTimeZone("UTC")
    /**
     * Order matters: the millisecond pattern is tried first, and text without a fraction fails it
     * because parsing stops before the end, then matches the second pattern.
     */
    private val UTC_DATE_TIME_PATTERNS = listOf(
        "yyyy-MM-dd HH:mm:ss.SSS",
        "yyyy-MM-dd HH:mm:ss"
    )

    /**
     * Reads the shop's time zone on each call and always formats leniently; because the zone id is
     * part of the cache key, a changed shop zone gets its own cached instance.
     */
    fun format(
        date: Date,
        pattern: String,
        locale: Locale = Locale.getDefault()
    ): String {
        val formatter = formatter(
            pattern = pattern,
            locale = locale,
            lenient = true,
            zone = CoreTimeManager.currentShopTimeZone()
        )
        return formatter.format(date)
    }

    fun formatInTimeZone(
        date: Date,
        pattern: String,
        timeZone: TimeZone,
        locale: Locale = Locale.getDefault(),
        lenient: Boolean = true
    ): String {
        return formatter(
            pattern = pattern,
            locale = locale,
            lenient = lenient,
            zone = timeZone
        ).format(date)
    }

    fun parseUtcDateTimeOrNull(value: String, locale: Locale = Locale.US): Date? {
        // Every 'T' is replaced, so an ISO-style date-time separator becomes the space both
        // patterns expect.
        var text = value.trim().replace('T', ' ')
        val dotIndex = text.indexOf('.')
        if (dotIndex >= 0) {
            // Keep only the leading digits of the fraction, normalized to three for the SSS pattern.
            val fractionRaw = text.substring(dotIndex + 1)
            // Example: ".1234567Z" becomes ".123" and ".5" becomes ".500", while a dot with no
            // digits yields ".000". Anything after the digits, such as a zone suffix, is dropped,
            // so the value is always read as UTC.
            val digitsRaw = fractionRaw
                .takeWhile { it.isDigit() }
                .take(3)
                .padEnd(3, '0')
            text = buildString {
                append(text.substring(0, dotIndex))
                append('.')
                append(digitsRaw)
            }
        }
        // Checked after normalization, so blank input never reaches the parser.
        if (text.isBlank()) {
            return null
        }
        return parseFirstOrNullInTimeZone(
            value = text,
            patterns = UTC_DATE_TIME_PATTERNS,
            timeZone = UTC_TIME_ZONE,
            locale = locale
        )
    }

    private fun formatter(
        pattern: String,
        locale: Locale,
        lenient: Boolean,
        zone: TimeZone
    ): SimpleDateFormat {
        val key = FormatterKey(
            pattern = pattern,
            localeKey = locale.toString(),
            timeZoneId = zone.id,
            lenient = lenient
        )
        // initialValue supplies an empty map the first time a thread asks, so each thread builds
        // its own set of formatters.
        val cachedFormatters = requireNotNull(formatterCache.get())
        val cachedFormatter = cachedFormatters[key]
        if (cachedFormatter != null) return cachedFormatter
        // Built on a cache miss and stored in this thread's map; the instance is mutable and is
        // only used by the thread that created it.
        val created = SimpleDateFormat(pattern, locale).apply {
            timeZone = zone
            isLenient = lenient
        }
        cachedFormatters[key] = created
        return created
    }

    fun parseFirstOrNullInTimeZone(
        value: String,
        patterns: List<String>,
        timeZone: TimeZone,
        locale: Locale
    ): Date? {
        if (value.isBlank()) return null
        for (pattern in patterns) {
            // A fresh ParsePosition per pattern, because parse advances its index.
            val position = ParsePosition(0)
            val parsed = formatter(
                pattern = pattern,
                locale = locale,
                lenient = false,
                zone = timeZone
            ).parse(value, position)
            // parse with a ParsePosition returns null instead of throwing, and the index check
            // rejects partial matches such as text with trailing characters. Non-lenient parsing
            // also rejects out-of-range fields like a thirteenth month.
            if (position.index == value.length && parsed != null) {
                return parsed
            }
        }
        return null
    }

}
