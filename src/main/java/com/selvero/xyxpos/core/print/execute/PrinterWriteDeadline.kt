package com.selvero.xyxpos.core.print.execute

import android.os.SystemClock
import java.io.InterruptedIOException

/**
 * The time a printer write may take, counted from creation on the elapsed-realtime clock.
 */
class PrinterWriteDeadline(budgetMillis: Long) {
    private val deadlineElapsedMillis = SystemClock.elapsedRealtime() + budgetMillis.coerceAtLeast(0L)

    /**
     * Milliseconds left (at least 1); throws once the budget is spent, so each write step can
     * call it as its check.
     */
    fun remainingMillis(): Int {
        val remaining = deadlineElapsedMillis - SystemClock.elapsedRealtime()
        if (remaining <= 0L) {
            throw InterruptedIOException("printer write deadline exceeded")
        }
        return remaining.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }
}
