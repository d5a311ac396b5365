package com.selvero.xyxpos.core.coroutine

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Launching work whose failure stays with it.
 */
object Trace {
    /**
     * Launches [block] in [scope] (with [context] added). A failure other than cancellation is
     * reported through [WindowCompat] and ends only this job, so the scope and its other jobs
     * keep running.
     */
    @JvmStatic
    @JvmOverloads
    fun launchIsolated(
        scope: CoroutineScope,
        context: CoroutineContext? = null,
        block: suspend CoroutineScope.() -> Unit,
    ): Job = scope.launch(context ?: EmptyCoroutineContext) {
        try {
            block()
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (failure: Throwable) {
            WindowCompat.report("launchIsolated", coroutineContext, failure)
        }
    }
}
