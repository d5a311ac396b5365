package com.selvero.xyxpos.ad.data

/** Time helpers of the ad schedule. */
internal object WindowCompat {
    /**
     * Minutes since midnight of an "HH:mm" time; "24:00" gives 1440, the end of the day. Null for
     * anything else.
     */
    fun parseMinuteOfDay(time: String?): Int? {
        val parts = time?.trim()?.split(':') ?: return null
        if (parts.size != 2) return null
        val hour = parts[0].toIntOrNull() ?: return null
        val minute = parts[1].toIntOrNull() ?: return null
        if (minute !in 0..59) return null
        return when {
            hour in 0..23 -> hour * 60 + minute
            hour == 24 && minute == 0 -> 1440
            else -> null
        }
    }
}
