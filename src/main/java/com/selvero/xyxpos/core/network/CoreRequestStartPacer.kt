/*
 * Holds shared state for spacing request starts: a fair lock, a clock, a sleeper and the last
 * start time.
 */
package com.selvero.xyxpos.core.network

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

/**
 * 用途：全局请求发起门控。锁是公平锁。
 */
internal class CoreRequestStartPacer {
    val lock = ReentrantLock(true)
    val nanoTime: () -> Long = System::nanoTime
    /**
     * Sleeps whole milliseconds, so 1_500_000 nanos sleeps 1 ms and anything under 1_000_000
     * sleeps 0.
     */
    val sleepNanos: (Long) -> Unit = { nanos -> Thread.sleep(nanos / 1_000_000L) }
    var lastStartNanos: Long? = null

    companion object {
        val INTERVAL_NANOS: Long = TimeUnit.MILLISECONDS.toNanos(200L)
        val CANCEL_CHECK_NANOS: Long = TimeUnit.MILLISECONDS.toNanos(50L)
    }
}
