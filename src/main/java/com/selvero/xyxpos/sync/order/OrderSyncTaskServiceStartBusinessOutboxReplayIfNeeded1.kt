package com.selvero.xyxpos.sync.order

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * Launch block of the business outbox replay loop that the application starts on
 * OrderSyncTaskService.scope; it runs until the scope is cancelled.
 */
internal class OrderSyncTaskServiceStartBusinessOutboxReplayIfNeeded1(
    private val arity: Int,
    private val completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        OrderSyncTaskService.replayBusinessOutboxUntilCancelled()
    }
}
