package com.selvero.xyxpos.core.coroutine

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest

/**
 * Collects this flow; a failure of action for one value (other than cancellation) is reported
 * through [WindowCompat] and the collection goes on with the next value.
 */
suspend fun <T> Flow<T>.collectIsolated(action: suspend (T) -> Unit) {
    collect { value -> runIsolated("collectIsolated", action, value) }
}

/** As [collectIsolated], but a new value cancels the action still running for the previous one. */
suspend fun <T> Flow<T>.collectLatestIsolated(action: suspend (T) -> Unit) {
    collectLatest { value -> runIsolated("collectLatestIsolated", action, value) }
}

private suspend fun <T> runIsolated(name: String, action: suspend (T) -> Unit, value: T) {
    try {
        action(value)
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (failure: Throwable) {
        WindowCompat.report(name, coroutineContext, failure)
    }
}
