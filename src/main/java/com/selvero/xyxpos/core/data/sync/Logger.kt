package com.selvero.xyxpos.core.data.sync

import com.selvero.xyxpos.core.log.CoreLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

/**
 * The sync ledger's background maintenance (inbox history trimming, outbox compaction). One run
 * at a time per (name, key); a request while that run is busy makes it run once more afterwards.
 * (The first commit kept this runner in com.elvishew.xlog.Logger.)
 */
class Logger(private val scope: CoroutineScope) {
    /** Runs in progress by (name, key); true when another round was requested meanwhile. */
    private val running = HashMap<Pair<Any?, Any?>, Boolean>()

    fun launch(
        name: Any?,
        key: Any?,
        validate: () -> Unit,
        describe: () -> String,
        block: suspend () -> Any?,
    ) {
        val id = name to key
        synchronized(running) {
            if (id in running) {
                running[id] = true
                return
            }
            running[id] = false
        }
        scope.launch {
            try {
                do {
                    synchronized(running) { running[id] = false }
                    try {
                        validate()
                        block()
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (error: Exception) {
                        CoreLogger.e("SyncEventLedger", "同步账本维护失败 ${describe()}", error)
                    }
                    val again = synchronized(running) { running[id] == true }
                } while (again)
            } finally {
                synchronized(running) { running.remove(id) }
            }
        }
    }
}
