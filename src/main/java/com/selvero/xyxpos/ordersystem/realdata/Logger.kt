package com.selvero.xyxpos.ordersystem.realdata

import com.selvero.xyxpos.core.log.CoreLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Runs the recovery work a master-data refresh asks for on [scope], one job per work name: a
 * launch for the same name and source identity while that job still runs is dropped, a launch
 * for a newer source replaces it. The work runs only after its source is validated and while it
 * is still the current one; a failure is logged.
 */
class Logger(private val scope: CoroutineScope) {
    private val running = HashMap<String, Pair<Any?, Job>>()

    fun launch(
        name: String,
        identity: Any?,
        validate: () -> Unit,
        isCurrent: () -> Boolean,
        block: suspend () -> Unit,
    ): Job = synchronized(running) {
        running[name]?.let { (runningIdentity, job) ->
            if (job.isActive && runningIdentity == identity) return job
            job.cancel()
        }
        val job = scope.launch {
            try {
                validate()
                if (isCurrent()) {
                    block()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                CoreLogger.e("RealDataSyncService", "recovery $name failed source=$identity", e)
            }
        }
        running[name] = identity to job
        job
    }
}
