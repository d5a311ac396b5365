/*
 * Supplies milliseconds since boot, deep sleep included, as a function value.
 */
package com.selvero.xyxpos.sync

import android.os.SystemClock

object ElapsedRealtimeReference : () -> Long {
    override fun invoke(): Long {
        return SystemClock.elapsedRealtime()
    }
}
