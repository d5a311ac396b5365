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
    internal val delegate = Channel<Unit>(Channel.CONFLATED)

    fun wake() {
        delegate.trySend(Unit)
    }

    fun trySend(element: Unit) = delegate.trySend(element)

    /** True when woken before timeoutMillis passed, false on timeout. */
    suspend fun await(timeoutMillis: Long): Boolean =
        withTimeoutOrNull(timeoutMillis) {
            delegate.receive()
        } != null
}
