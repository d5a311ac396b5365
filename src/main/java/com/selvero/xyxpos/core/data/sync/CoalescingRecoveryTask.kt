package com.selvero.xyxpos.core.data.sync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs recovery requests one at a time on [scope]. A request for the same key ([keyOf]) while one
 * runs is merged into it: the running one takes the latest prepare and block and runs one more
 * round (see runCoalescedRequest). A request for another key takes over, and the older one stops
 * after its current round. Failures go to [onError]; [onExhausted] is called when requests still
 * arrived after the last round.
 */
class CoalescingRecoveryTask<K>(
    private val scope: CoroutineScope,
    private val keyOf: (K) -> Any?,
    internal val onError: (Throwable) -> Unit,
    internal val onExhausted: () -> Unit = {},
) {
    internal val lock = Any()

    internal var current: Pending? = null

    class Pending(
        val key: Any?,
        var prepare: () -> Any?,
        var block: suspend () -> Any?,
    ) {
        var rerunRequested = false
    }

    fun request(key: K, prepare: () -> Any?, block: suspend () -> Any?) {
        val identity = keyOf(key)
        val started = synchronized(lock) {
            val running = current
            if (running != null && running.key == identity) {
                running.prepare = prepare
                running.block = block
                running.rerunRequested = true
                null
            } else {
                Pending(identity, prepare, block).also { current = it }
            }
        } ?: return
        scope.launch { runCoalescedRequest(started) }
    }
}
