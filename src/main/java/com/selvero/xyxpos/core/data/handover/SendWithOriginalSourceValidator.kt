/*
 * Wraps an action so that each call first checks the coroutine context and throws
 * CancellationException, skipping the action, when that context's job is no longer active.
 */
package com.selvero.xyxpos.core.data.handover

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive

internal class SendWithOriginalSourceValidator(
    private val execution: CoroutineContext,
    private val origin: () -> Unit
) : () -> Unit {
    override fun invoke() {
        execution.ensureActive()
        origin()
    }
}
