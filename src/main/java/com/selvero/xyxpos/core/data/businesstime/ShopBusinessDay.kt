package com.selvero.xyxpos.core.data.businesstime

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The business day ("yyyy-MM-dd") that [timestampMillis] falls in for the shop [shopId], read on
 * the wall clock of the shop's [timeZone]: the business date of the effective detail whose
 * start/end span holds that wall-clock time; otherwise the calendar date, or the day before while
 * the time of day is still before the settlement time (newTime once the record's details have
 * passed, else originTime). Null without a snapshot of that shop or without a time zone.
 */
fun resolveShopBusinessDay(
    snapshot: ShopBusinessTimeRecordSnapshot?,
    shopId: Long,
    timeZone: String?,
    timestampMillis: Long,
): String? {
    if (snapshot == null || snapshot.shopId != shopId || timeZone.isNullOrBlank()) return null
    val zone = TimeZone.getTimeZone(timeZone)
    val wallClock = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
        .apply { this.timeZone = zone }
        .format(Date(timestampMillis))
    // Detail times share the fixed-width pattern, so string order is chronological.
    snapshot.details.firstOrNull { wallClock >= it.startTime && wallClock <= it.endTime }
        ?.let { return it.businessDate }
    val settlementTime = snapshot.newTime
        ?.takeIf { snapshot.details.isNotEmpty() && wallClock > snapshot.details.last().endTime }
        ?: snapshot.originTime
    val calendar = Calendar.getInstance(zone, Locale.ROOT).apply { timeInMillis = timestampMillis }
    if (wallClock.substring(11) < settlementTime) calendar.add(Calendar.DAY_OF_MONTH, -1)
    return SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
        .apply { this.timeZone = zone }
        .format(calendar.time)
}
