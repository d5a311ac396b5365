package com.selvero.xyxpos.sync.recovery

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * A keyed background queue (project code the shrinker had merged into OkHttp's Dispatcher): each
 * key runs at most once at a time on [executorServiceOrNull], at most as many tasks as
 * [runningSyncCalls] has permits run together, and a failure goes to [readyAsyncCalls] with its key.
 */
internal class Dispatcher {
    var executorServiceOrNull: CoroutineScope? = null
    var readyAsyncCalls: (Any?, Throwable) -> Unit = { _, _ -> }
    var runningAsyncCalls: ConcurrentHashMap<Any, Any> = ConcurrentHashMap()
    var runningSyncCalls: Semaphore = Semaphore(1)

    /** Starts block for key unless a task for the same key is still queued or running. */
    fun enqueue(key: Any, block: suspend () -> Unit) {
        val scope = checkNotNull(executorServiceOrNull)
        synchronized(runningAsyncCalls) {
            if ((runningAsyncCalls[key] as? Job)?.isActive == true) return
            val job = scope.launch {
                try {
                    runningSyncCalls.withPermit { block() }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    readyAsyncCalls(key, e)
                }
            }
            runningAsyncCalls[key] = job
            job.invokeOnCompletion {
                synchronized(runningAsyncCalls) { runningAsyncCalls.remove(key, job) }
            }
        }
    }
}
