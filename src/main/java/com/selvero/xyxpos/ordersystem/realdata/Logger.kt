package com.selvero.xyxpos.ordersystem.realdata

import com.selvero.xyxpos.core.log.CoreLogger
import kotlinx.coroutines.CoroutineExceptionHandler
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

    /**
     * Once [validate] confirms that [identity] is the current source, cancels every job launched
     * for another source.
     */
    fun cancelObsolete(identity: Any?, validate: () -> Unit) {
        validate()
        synchronized(running) {
            val obsolete = running.filterValues { (runningIdentity, _) -> runningIdentity != identity }
            obsolete.forEach { (name, entry) ->
                entry.second.cancel()
                running.remove(name)
            }
        }
    }

    /**
     * Launches one run under [name] (a launch while the run of the same name and identity is still
     * active is dropped). A failure to register it (a stale source) goes to [onFailure];
     * [onCompletion] gets every end of the run, with its failure as the cause, and reports it.
     */
    fun launchObserved(
        name: String,
        identity: Any?,
        validate: () -> Unit,
        onFailure: (String, Exception) -> Unit,
        onCompletion: (Throwable?) -> Unit,
        block: suspend (CoroutineScope) -> Unit,
    ) {
        val job = try {
            synchronized(running) {
                running[name]?.let { (runningIdentity, job) ->
                    if (job.isActive && runningIdentity == identity) return
                    job.cancel()
                }
                validate()
                // A failure of the run reaches onCompletion as its cause, which reports it.
                scope.launch(CoroutineExceptionHandler { _, _ -> }) { block(this) }.also { running[name] = identity to it }
            }
        } catch (e: Exception) {
            onFailure(name, e)
            return
        }
        job.invokeOnCompletion { cause ->
            synchronized(running) {
                if (running[name]?.second === job) running.remove(name)
            }
            onCompletion(cause)
        }
    }
}
