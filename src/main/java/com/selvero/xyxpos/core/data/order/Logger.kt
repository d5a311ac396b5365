package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Runs the order recovery tasks on [scope], one job per task key (project code the shrinker had
 * merged into the logging library's Logger). A launch for a key whose job still runs for the same
 * source identity is dropped; one for another identity replaces it. A task starts only after its
 * source is validated; a failure goes to the task's failure handler, cancellation stays quiet.
 */
class Logger(private val scope: CoroutineScope) {
    private val running = HashMap<Any, Pair<Any?, Job>>()

    fun launch(
        key: Any,
        identity: Any?,
        validate: () -> Unit,
        onFailure: (String, Exception) -> Unit,
        block: suspend () -> Unit,
    ): Job = synchronized(running) {
        running[key]?.let { (runningIdentity, job) ->
            if (job.isActive && runningIdentity == identity) return job
            job.cancel()
        }
        val job = scope.launch {
            try {
                validate()
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                onFailure(key.toString(), e)
            }
        }
        running[key] = identity to job
        job.invokeOnCompletion {
            synchronized(running) {
                if (running[key]?.second === job) running.remove(key)
            }
        }
        job
    }

    /** As [launch]; a failure is logged with the task's [detail]. */
    fun launch(
        key: Any,
        identity: Any?,
        validate: () -> Unit,
        detail: () -> String,
        block: suspend () -> Unit,
    ): Job = launch(key, identity, validate, { task: String, error: Exception ->
        CoreLogger.e("OrderRecoveryTask", "task $task failed ${detail()}", error)
    }, block)

    /**
     * Once [validate] confirms that [identity] is the current source, cancels every task launched
     * for another source.
     */
    fun cancelObsolete(identity: Any?, validate: () -> Unit) {
        validate()
        synchronized(running) {
            val obsolete = running.filterValues { (taskIdentity, _) -> taskIdentity != identity }
            obsolete.forEach { (key, entry) ->
                entry.second.cancel()
                running.remove(key)
            }
        }
    }
}
