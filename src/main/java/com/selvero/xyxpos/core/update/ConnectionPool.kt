package com.selvero.xyxpos.core.update

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Project code that the update check reaches as `ConnectionPool` (not OkHttp's). Kind 14 is the
 * scheduler update checks run on ([DEFAULT], one background thread); kind 15 holds the check's
 * result callback in [delegate].
 */
class ConnectionPool(val kind: Int, @Suppress("UNUSED_PARAMETER") daemonless: Boolean) {
    @Volatile
    var delegate: Any? = null

    private val executor: ExecutorService? =
        if (kind == 14) {
            Executors.newSingleThreadExecutor { runnable ->
                Thread(runnable, "core-app-update-check").apply { isDaemon = true }
            }
        } else {
            null
        }

    /** Runs [task] on this scheduler's thread. */
    fun execute(task: Runnable) {
        checkNotNull(executor) { "ConnectionPool kind=$kind is not a scheduler" }.execute(task)
    }

    companion object {
        @JvmField
        @Volatile
        var DEFAULT: ConnectionPool? = null
    }
}
