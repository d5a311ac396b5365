package com.selvero.xyxpos.sync.order

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 业务 outbox 重放的唤醒信号；await 在被唤醒或超时后返回。
 */
class BusinessOutboxReplayWakeup {
    /**
     * Conflated, so wakes sent before await collapse into one pending signal and never block.
     */
    private val wakeups = Channel<Unit>(Channel.CONFLATED)

    fun wake() {
        wakeups.trySend(Unit)
    }

    /**
     * Returns the same way on wake or timeout, so callers cannot tell which happened.
     */
    suspend fun await(timeoutMillis: Long) {
        withTimeoutOrNull(timeoutMillis) {
            wakeups.receive()
        }
    }
}
