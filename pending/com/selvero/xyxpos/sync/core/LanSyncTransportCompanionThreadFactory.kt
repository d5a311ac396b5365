package com.selvero.xyxpos.sync.core

import androidx.room.`RoomOpenHelper$$ExternalSyntheticOutline0`
import androidx.room.`TransactionExecutor$$ExternalSyntheticLambda0`

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * Creates numbered daemon threads.
 */
class LanSyncTransportCompanionThreadFactory(
    @JvmField val namePrefix: String,
    @JvmField val threadCounter: AtomicInteger,
    @JvmField val priority: Int?,
) : ThreadFactory {

    /**
     * The counter is incremented before naming, so numbering starts at one past its current value
     * and never repeats for threads sharing it.
     */
    override fun newThread(runnable: Runnable): Thread {
        val wrapped = `TransactionExecutor$$ExternalSyntheticLambda0`(priority, runnable)
        val thread = Thread(
            wrapped,
            `RoomOpenHelper$$ExternalSyntheticOutline0`.m(threadCounter.incrementAndGet(), namePrefix, "-")
        )
        // Daemon threads do not keep the JVM alive at exit.
        thread.isDaemon = true
        return thread
    }
}
