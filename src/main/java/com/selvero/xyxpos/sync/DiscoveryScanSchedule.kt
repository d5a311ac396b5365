package com.selvero.xyxpos.sync

/**
 * Spaces LAN discovery scans: a scan may start when forced, or when the last one started at least
 * intervalSeconds ago. delegate holds the elapsed-realtime start of the last scan (null: none yet).
 */
internal class DiscoveryScanSchedule(
    private val intervalSeconds: Int,
    private val firstScanNeedsForce: Boolean,
) {
    @Volatile
    var delegate: Long? = null

    @Synchronized
    fun tryStart(nowElapsedMillis: Long, force: Boolean): Boolean {
        val last = delegate
        val allowed = force ||
            (if (last == null) !firstScanNeedsForce else nowElapsedMillis - last >= intervalSeconds * 1_000L || nowElapsedMillis < last)
        if (allowed) delegate = nowElapsedMillis
        return allowed
    }
}
