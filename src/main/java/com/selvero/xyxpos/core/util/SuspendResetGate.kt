/*
 * Lets any number of suspend operations run together while each reset runs alone, and makes a
 * pending reset block new operations so that it cannot be starved. All counters sit under one
 * monitor. Every release swaps in a fresh changed deferred and completes the old one, which wakes
 * every waiter to check its condition again.
 */
package com.selvero.xyxpos.core.util

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class SuspendResetGate {
    private val monitor = Any()
    private var activeOperations = 0
    private var waitingResets = 0
    private var resetting = false
    /**
     * Completed and replaced on each release, so waiters await the instance they saw and then loop
     * to check again.
     */
    private var changed = CompletableDeferred<Unit>()

    suspend fun <T> operation(block: suspend () -> T): T {
        var entered = false
        try {
            while (true) {
                val waitFor = synchronized(monitor) {
                    // A waiting or running reset turns new operations away: with waitingResets 1
                    // and activeOperations 2, those two finish but a third must wait.
                    if (!resetting && waitingResets == 0) {
                        activeOperations += 1
                        entered = true
                        null
                    } else changed
                } ?: break
                waitFor.await()
            }
            // A cancellation that arrives as the slot is taken throws here, and the finally block
            // still gives the slot back.
            currentCoroutineContext().ensureActive()
            return block()
        } finally {
            if (entered) {
                val signal = synchronized(monitor) {
                    activeOperations -= 1
                    changed.also { changed = CompletableDeferred() }
                }
                signal.complete(Unit)
            }
        }
    }

    suspend fun <T> reset(block: suspend () -> T): T {
        var waiting = false
        var acquired = false
        // Counted before the loop so that new operations stop entering at once.
        synchronized(monitor) { waitingResets += 1; waiting = true }
        try {
            while (true) {
                val waitFor = synchronized(monitor) {
                    if (!resetting && activeOperations == 0) {
                        waitingResets -= 1
                        waiting = false
                        resetting = true
                        acquired = true
                        null
                    } else changed
                } ?: break
                waitFor.await()
            }
            currentCoroutineContext().ensureActive()
            return block()
        } finally {
            val signal = synchronized(monitor) {
                // Undoes whichever count this call still holds, including when its await was
                // cancelled.
                if (acquired) resetting = false else if (waiting) waitingResets -= 1
                changed.also { changed = CompletableDeferred() }
            }
            signal.complete(Unit)
        }
    }
}
