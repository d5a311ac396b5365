package com.selvero.xyxpos.core.coroutine

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Launches [block] here (with [context] added); a failure other than cancellation is reported
 * through [WindowCompat] and ends only this job.
 */
fun CoroutineScope.launchIsolated(
    context: CoroutineContext = EmptyCoroutineContext,
    block: suspend CoroutineScope.() -> Unit,
): Job = Trace.launchIsolated(this, context, block)
