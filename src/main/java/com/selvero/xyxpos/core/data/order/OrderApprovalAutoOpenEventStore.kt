package com.selvero.xyxpos.core.data.order

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The approval queue's auto-open events (project code the shrinker had merged into OkHttp's
 * Dispatcher, hence the member names): [readyAsyncCalls] holds the detail ids that already popped
 * up, [executorServiceOrNull] numbers the events, [runningAsyncCalls] holds the pending event and
 * [runningSyncCalls] publishes it. Callers take the store's lock around each change.
 */
class OrderApprovalAutoOpenEventStore {
    val readyAsyncCalls = HashSet<Long>()
    val executorServiceOrNull = AtomicLong(0L)
    val pendingEvent = MutableStateFlow<OrderApprovalAutoOpenEvent?>(null)
    val runningAsyncCalls: MutableStateFlow<OrderApprovalAutoOpenEvent?> get() = pendingEvent
    val runningSyncCalls: StateFlow<OrderApprovalAutoOpenEvent?> = pendingEvent.asStateFlow()

    /** Forgets the detail id so a later return to the queue can pop up again, and drops its pending event. */
    fun remove(detailId: Long) {
        synchronized(this) {
            readyAsyncCalls.remove(detailId)
            if (pendingEvent.value?.detailId == detailId) {
                pendingEvent.value = null
            }
        }
    }
}
