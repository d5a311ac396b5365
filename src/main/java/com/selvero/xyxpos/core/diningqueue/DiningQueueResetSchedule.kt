/*
 * Finds the most recent daily reset moment at or before a given instant in the configured time
 * zone. latestSlot builds a calendar in that zone and asks slots for today's reset instants. If
 * none has passed yet, it falls back to yesterday's last slot. It returns that instant with a key
 * made of the slot's date and its "HH:mm" time.
 */
package com.selvero.xyxpos.core.diningqueue

import com.selvero.xyxpos.core.util.CoreDateTimeFormatter
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal data class DiningQueueResetSchedule(
    val times: Set<String>,
    val timeZone: String,
) {
    data class Slot(
        val time: String,
        val at: Long,
    )

    data class Due(
        val key: String,
        val at: Long,
    )

    // Reset slots ("HH:mm") placed on the day of the given calendar, ordered by time.
    fun slots(calendar: Calendar): List<Slot> {
        return times.sorted().map { time ->
            val slotCalendar = calendar.clone() as Calendar
            slotCalendar.set(Calendar.HOUR_OF_DAY, time.substringBefore(':').toInt())
            slotCalendar.set(Calendar.MINUTE, time.substringAfter(':').toInt())
            slotCalendar.set(Calendar.SECOND, 0)
            slotCalendar.set(Calendar.MILLISECOND, 0)
            Slot(time = time, at = slotCalendar.timeInMillis)
        }.sortedBy { it.at }
    }

    fun latestSlot(nowMillis: Long): Due {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone), Locale.ROOT)
        calendar.timeInMillis = nowMillis

        // Before today's first reset, yesterday's last slot is due: with times 06:00 and 22:00 at
        // 05:00, yesterday's 22:00 is returned. Empty times make last() throw.
        val today = slots(calendar).lastOrNull { it.at <= nowMillis } ?: run {
            calendar.add(Calendar.DATE, -1)
            slots(calendar).last()
        }
        val key = CoreDateTimeFormatter.formatInTimeZone(
            Date(calendar.timeInMillis),
            "yyyy-MM-dd",
            calendar.timeZone,
            Locale.ROOT,
        ) + " " + today.time
        return Due(key = key, at = today.at)
    }
}
