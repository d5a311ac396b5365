package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Runs the device-notice recovery work on [scope], one job per name (project code the shrinker had
 * merged into the logging library's Logger). A launch for a name whose job for the same source
 * identity still runs, or has already done its work ([completed]), is dropped; one for another
 * identity replaces it. The block runs only while its source is current ([isCurrent]); a failure
 * is logged.
 */
class Logger(private val scope: CoroutineScope) {
    private class Entry(val identity: Any?, val completed: () -> Boolean, val job: Job)

    private val running = HashMap<String, Entry>()

    fun launch(
        name: String,
        identity: Any?,
        completed: () -> Boolean,
        isCurrent: () -> Boolean,
        block: suspend () -> Unit,
    ): Job = synchronized(running) {
        running[name]?.let { entry ->
            if (entry.identity == identity && (entry.job.isActive || entry.completed())) return entry.job
            entry.job.cancel()
        }
        val job = scope.launch {
            try {
                if (isCurrent()) {
                    block()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                CoreLogger.e("DeviceUnbindNotice", "recovery $name failed source=$identity", e)
            }
        }
        running[name] = Entry(identity, completed, job)
        job
    }
}
