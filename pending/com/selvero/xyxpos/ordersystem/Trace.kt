package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.log.CoreLogger
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Coroutines of the app's screens and startup whose failure is logged and stays inside them. */
internal object Trace {
    /**
     * Launches [block] in [scope]; a failure is logged and neither cancels the scope nor reaches
     * the thread's error handler. Cancellation passes as usual.
     */
    fun launchIsolated(
        scope: CoroutineScope,
        context: CoroutineContext = EmptyCoroutineContext,
        block: suspend CoroutineScope.() -> Unit,
    ): Job = scope.launch(context) {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            CoreLogger.e("IsolatedTask", "isolated task failed", e)
        }
    }
}
