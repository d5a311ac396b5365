/*
 * Holds process-wide state for waking an upload worker. A conflated wake-up channel is paired with
 * an ever-growing round counter. It also keeps waiter maps keyed by completion handler and a
 * supervisor scope on the IO dispatcher with a named failure handler.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures

import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CompletionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel

object OrderProcessUploadQueue {

    private val started = AtomicBoolean(false)
    val wakeups = Channel<Unit>(capacity = Channel.CONFLATED)
    val requestedRound = AtomicLong(0)
    private val awaitingWaiters = mutableMapOf<Long, MutableList<CompletionHandler>>()
    private val awaitingTargets = mutableMapOf<CompletionHandler, Long>()
    private val cancellationRegistrations =
        WeakHashMap<CompletionHandler, DisposableHandle>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler("OrderProcessUploadQueue"))

    fun wakeUp() {
        // The counter is bumped before the signal, so a consumer woken by the channel already sees
        // the new round. With CONFLATED capacity, several calls before one receive leave a single
        // pending Unit while the counter still counts each call, and trySend never suspends.
        requestedRound.incrementAndGet()
        wakeups.trySend(Unit)
    }

}
