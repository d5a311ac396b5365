package com.selvero.xyxpos.core.data.ad

object AdPlaybackSchedulePolicy {

    @JvmField
    val timePattern = Regex("""(\d{1,2}):(\d{2})(?::(\d{2}))?""")

    /**
     * Converts an "H:mm[:ss]" time to seconds of the day. A blank text yields [defaultValue],
     * an unparsable or out-of-range one yields null; "24:00" is accepted only when
     * [defaultValue] is a full day.
     */
    @JvmStatic
    fun seconds(defaultValue: Int, timeText: String?): Int? {
        if (timeText.isNullOrBlank()) return defaultValue
        // find matches anywhere in the text, so surrounding characters are ignored.
        val match = timePattern.find(timeText) ?: return null
        val hour = match.groupValues[1].toInt()
        val minute = match.groupValues[2].toInt()
        val second = match.groupValues[3].toIntOrNull() ?: 0
        // "24:00" is accepted only as an end-of-day bound, when the default is a full day, and
        // returns 86400.
        if (hour == 24 && minute == 0 && second == 0 && defaultValue == 24 * 60 * 60) {
            return defaultValue
        }
        if (hour !in 0..23 || minute !in 0..59 || second !in 0..59) return null
        // "8:05:30" gives 29130.
        return hour * 3600 + minute * 60 + second
    }
}
