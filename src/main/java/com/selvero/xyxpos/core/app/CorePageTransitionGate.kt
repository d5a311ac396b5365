package com.selvero.xyxpos.core.app

import android.os.SystemClock
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.delay

/**
 * Holds background work back while a page transition runs. A jump takes a new id from
 * [transitionSequence], makes it [activeTransitionId] and pushes [blockedUntilUptimeMillis] out;
 * the new page's first frame (or a failed start) releases the block early.
 */
object CorePageTransitionGate {

    val transitionSequence = AtomicLong()

    /** 0 when no transition is running. */
    val activeTransitionId = AtomicLong()

    val blockedUntilUptimeMillis = AtomicLong()

    /** Only the transition that is still active releases the block. */
    fun markTransitionFirstFrameRendered(transitionId: Long) {
        if (transitionId != 0L && activeTransitionId.compareAndSet(transitionId, 0L)) {
            blockedUntilUptimeMillis.set(SystemClock.uptimeMillis())
        }
    }

    fun isTransitionBusy(): Boolean = SystemClock.uptimeMillis() < blockedUntilUptimeMillis.get()

    /** Returns once no transition blocks; re-checks at least every [IDLE_POLL_MILLIS]. */
    suspend fun awaitTransitionIdle() {
        while (true) {
            val remaining = blockedUntilUptimeMillis.get() - SystemClock.uptimeMillis()
            if (remaining <= 0L) return
            delay(remaining.coerceAtMost(IDLE_POLL_MILLIS))
        }
    }

    const val IDLE_POLL_MILLIS = 100L
}
