package com.selvero.xyxpos.sync.core

import android.os.Process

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
        // The thread sets its own scheduling priority, when one is given, before the task runs.
        val wrapped = Runnable {
            priority?.let { Process.setThreadPriority(it) }
            runnable.run()
        }
        val thread = Thread(wrapped, namePrefix + "-" + threadCounter.incrementAndGet())
        // Daemon threads do not keep the JVM alive at exit.
        thread.isDaemon = true
        return thread
    }
}
