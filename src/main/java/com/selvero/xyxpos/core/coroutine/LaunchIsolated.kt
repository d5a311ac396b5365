package com.selvero.xyxpos.core.coroutine

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest

/**
 * Launches [block] here (with [context] added); a failure other than cancellation is reported
 * through [WindowCompat] and ends only this job.
 */
fun CoroutineScope.launchIsolated(
    context: CoroutineContext = EmptyCoroutineContext,
    block: suspend CoroutineScope.() -> Unit,
): Job = Trace.launchIsolated(this, context, block)

/**
 * Collects the latest value as [collectLatest] does; a failure of one value's [action] other than
 * cancellation is reported through [WindowCompat] and the collection goes on with the next value.
 */
suspend fun <T> Flow<T>.collectLatestIsolated(action: suspend (T) -> Unit) {
    collectLatest { value ->
        try {
            action(value)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (failure: Throwable) {
            WindowCompat.report("collectLatestIsolated", currentCoroutineContext(), failure)
        }
    }
}
