/*
 * Coordinates business work through one mutex. Writes hold the lock only to count themselves in
 * and out, reads hold it for their whole block, and a context marker lets nested calls skip the
 * gate. It also keeps a reserved flag and a set of tracked network requests.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class MasterBusinessExecutionGate(publishReservedCheck: (() -> Boolean) -> Unit) {
    private val mutex = Mutex()

    // Number of write operations in flight; [idle] completes when it drops back to zero.
    private var activeWrites = 0
    /**
     * Replaced when a write starts after a completed idle period, so it stays pending while any
     * write runs.
     */
    private var idle = CompletableDeferred<Unit>()
    @Volatile
    private var reserved = false
    private val networkRequests = mutableSetOf<NetworkRequest>()

    init {
        // The owner reads the reserved flag through this check without taking the lock.
        publishReservedCheck { reserved }
    }

    suspend fun <T> execute(block: suspend () -> T): T {
        // Nested calls inside an operation of this gate run directly.
        if (currentCoroutineContext()[Operation]?.gate === this) return block()
        mutex.withLock {
            // The post-increment tests the old count: going from 0 to 1 with a completed idle
            // makes a new deferred, while 1 to 2 keeps it.
            if (activeWrites++ == 0 && idle.isCompleted) {
                idle = CompletableDeferred()
            }
        }
        try {
            return withContext(Operation(this, writes = true)) { block() }
        } finally {
            // NonCancellable keeps the decrement running for cancelled callers; otherwise the
            // count would never return to zero.
            withContext(NonCancellable) {
                mutex.withLock {
                    if (--activeWrites == 0) {
                        idle.complete(Unit)
                    }
                }
            }
        }
    }

    suspend fun <T> read(block: suspend () -> T): T {
        if (currentCoroutineContext()[Operation]?.gate === this) return block()
        // Holding the lock excludes other reads and counter updates, but not write blocks that are
        // already running.
        return mutex.withLock {
            withContext(Operation(this, writes = false)) { block() }
        }
    }

    /**
     * The non-suspending block runs outside the lock, and reserved is cleared even if it throws.
     */
    suspend fun <T> reserve(block: () -> T): T {
        val pending = mutex.withLock {
            reserved = true
            networkRequests.map { it.cancel } to idle.takeIf { activeWrites > 0 }
        }
        try {
            pending.first.forEach { it() }
            pending.second?.await()
            return block()
        } finally {
            withContext(NonCancellable) {
                mutex.withLock {
                    reserved = false
                }
            }
        }
    }

    suspend fun trackNetworkRequest(cancel: () -> Unit): NetworkRequest = mutex.withLock {
        NetworkRequest(cancel).also { networkRequests += it }
    }

    inner class NetworkRequest(
        internal val cancel: () -> Unit
    ) {
        private val updateWork = CoreAppUpdateBusinessWork.begin("accepted-business-http")

        /**
         * Removes this request from the tracked set and ends its update work; the cancel callback
         * is not invoked.
         */
        suspend fun finish() {
            withContext(NonCancellable) {
                mutex.withLock {
                    networkRequests -= this@NetworkRequest
                }
            }
            updateWork.close()
        }
    }

    internal class Operation(
        val gate: MasterBusinessExecutionGate,
        val writes: Boolean
    ) : AbstractCoroutineContextElement(Operation) {
        /**
         * Lets execute and read find the current operation and detect nesting.
         */
        companion object Key : CoroutineContext.Key<Operation>
    }
}
