package com.selvero.xyxpos.core.data.order

/** Lifecycle order of an upload task's state; ACKNOWLEDGED is final. */
private val ORDER_PROCESS_UPLOAD_TASK_STATE_ORDER = listOf(
    "LOCAL",
    "WAITING_DEPENDENCY",
    "PENDING",
    "IN_FLIGHT",
    "NEEDS_REVIEW",
    "ACKNOWLEDGED",
)

/**
 * Merges an imported upload task into the stored one for the same process: the task further along
 * its lifecycle wins, so an import never moves a task back (an acknowledged task stays acknowledged).
 * On a tie the stored row is kept as it is. The stored creation time and the higher attempt count
 * are kept either way.
 */
internal fun mergeOrderProcessUploadTask(
    existing: OrderProcessUploadTaskEntity,
    incoming: OrderProcessUploadTaskEntity,
): OrderProcessUploadTaskEntity {
    val existingRank = ORDER_PROCESS_UPLOAD_TASK_STATE_ORDER.indexOf(existing.state)
    val incomingRank = ORDER_PROCESS_UPLOAD_TASK_STATE_ORDER.indexOf(incoming.state)
    if (incomingRank <= existingRank) {
        return existing
    }
    return incoming.copy(
        createdAtMillis = existing.createdAtMillis,
        attemptCount = maxOf(existing.attemptCount, incoming.attemptCount),
    )
}
