package com.selvero.xyxpos.setting

/**
 * IPv4 check for a network printer's address: four dot-separated parts, each 1 to 3 digits and at
 * most 255, the first one not 0 (the same rule as the core input fields).
 */
internal fun String.isValidIpv4Address(): Boolean {
    val segments = split('.')
    if (segments.size != 4) return false
    return segments.withIndex().all { (index, segment) ->
        if (segment.isEmpty() || segment.length >= 4) return@all false
        if (!segment.all { it in '0'..'9' }) return@all false
        val num = segment.toInt()
        num in 0..255 && !(index == 0 && num == 0)
    }
}
