package com.selvero.xyxpos.sync.pickup

import com.selvero.xyxpos.sync.metrics.LanLinkHealthMetrics
import com.selvero.xyxpos.sync.model.SyncMessage
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.order.OrderTaskImportAck
import com.selvero.xyxpos.sync.order.OrderTaskImportAckRegistry
import com.selvero.xyxpos.sync.task.SyncDataTaskResult

/**
 * Runs one of several small sync actions, selected by [classId], on the two captured values. Kind
 * kept here: 20 (the order-task import ACK OrderSyncTaskListener checks: completes the registered
 * wait of the task and source, answers whether one was pending). The other kinds the first commit
 * merged here stand in PickupSyncLambdaSpareBranches (pending/).
 */
class PickupSyncLambda : () -> Any? {
    val classId: Int
    val first: Any?
    val second: Any?

    constructor(
        first: Any?,
        classId: Int,
        second: Any?
    ) {
        this.classId = classId
        this.first = first
        this.second = second
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? = when (classId) {
        else -> {
            val result = first as SyncDataTaskResult
            val message = second as SyncMessage
            val registry = OrderSyncTaskService.orderTaskImportAckRegistry
            val taskId = result.taskId
            val sourceSn = message.fromSn
            val shopId = message.shopId
            val key = OrderTaskImportAckRegistry.Key(taskId, sourceSn)
            // The lookup and the conditional removal share pendingLock, so another ack for the
            // same task and source cannot remove or replace the entry between the check and the
            // removal. An entry whose expected shop id differs from the message shop id is treated
            // as absent.
            val entry = synchronized(registry.pendingLock) {
                val pendingEntry = registry.pending[key]
                if (pendingEntry != null && pendingEntry.expectedShopId == shopId) {
                    // A retryable failure frees the slot so the task can be sent again.
                    if (!result.success && result.retryable && registry.pending[key] === pendingEntry) {
                        registry.pending.remove(key)
                    }
                    pendingEntry
                } else {
                    null
                }
            }
            if (entry == null) {
                false
            } else {
                // complete succeeds only for the first ack of an entry, so the receipt metric is
                // recorded once even if the same result arrives twice. A duplicate still returns
                // true.
                if (entry.deferred.complete(OrderTaskImportAck(shopId, result))) {
                    // Converts nanoseconds to milliseconds. For example, 2_500_000_000 ns becomes
                    // 2500 ms. A negative span is reported as 0.
                    val elapsedMs = (System.nanoTime() - entry.startedAtNanos) / 1000000L
                    LanLinkHealthMetrics.recordReceipt(
                        shopId,
                        if (elapsedMs < 0L) 0L else elapsedMs,
                        entry.localSn,
                        sourceSn,
                        taskId,
                        if (result.success) "SUCCESS" else "REJECTED:" + result.errorCode
                    )
                }
                true
            }
        }
    }
}
