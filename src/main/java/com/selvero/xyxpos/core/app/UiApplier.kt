package com.selvero.xyxpos.core.app

import android.os.SystemClock
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * The history-sync priority window: when the user last touched or typed ([lastInteractionMillis],
 * read on [clock]) and how many realtime business dispatches are in flight ([stack], an
 * AtomicInteger). [classId] is the id the window was created with.
 */
class UiApplier(val classId: Int) {
    val clock: () -> Long = { SystemClock.elapsedRealtime() }

    val lastInteractionMillis = AtomicLong(0L)

    val stack: Any = AtomicInteger(0)
}
