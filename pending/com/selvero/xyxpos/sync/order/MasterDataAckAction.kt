/*
 * Handles what follows a finished master data transfer to one peer: on success it adds targetSn to
 * OrderSyncTaskService's shared initializedMasterDataPeerSns set, and on failure it removes it.
 * Both paths first call ShopDataScope.requireUnchanged, and any error is logged rather than
 * rethrown. A follow-up transfer is enqueued in a finally block.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.task.SyncDataTaskResult

internal class MasterDataAckAction(
    private val completedTransfer: OrderSyncTaskService.CompletedMasterDataTransfer,
    private val targetSn: String?,
    private val result: SyncDataTaskResult
) {
    fun runSuccessAck() {
        val queuedLatest = completedTransfer.queuedLatest
        val intent = completedTransfer.intent
        val purpose = intent.purpose
        // If the shop scope check throws, targetSn is not recorded, but the queued transfer below
        // is still sent.
        try {
            ShopDataScope.requireUnchanged(intent.key.shopToken)
            // A null targetSn leaves the set untouched.
            targetSn?.let(OrderSyncTaskService.initializedMasterDataPeerSns::add)
            CoreLogger.i(
                "OrderSyncTaskService",
                "master data ACK complete target=$targetSn purpose=$purpose"
            )
        } catch (t: Throwable) {
            CoreLogger.e("OrderSyncTaskService", "master data post-ACK action failed taskId=${result.taskId} purpose=$purpose", t)
        } finally {
            queuedLatest?.let { OrderSyncTaskService.enqueueQueuedMasterDataTransfer(it) }
        }
    }

    fun runFailureAck() {
        val queuedLatest = completedTransfer.queuedLatest
        val intent = completedTransfer.intent
        val shopToken = intent.key.shopToken
        try {
            ShopDataScope.requireUnchanged(shopToken)
            targetSn?.let(OrderSyncTaskService.initializedMasterDataPeerSns::remove)
        } catch (t: Throwable) {
            CoreLogger.e("OrderSyncTaskService", "master data failure ACK action failed taskId=${result.taskId}", t)
        } finally {
            // A null result from resolveMasterDataFailureFollowUp means no follow-up transfer is
            // enqueued.
            OrderSyncTaskService.resolveMasterDataFailureFollowUp(
                intent,
                queuedLatest,
                result.retryable
            )
                ?.let { OrderSyncTaskService.enqueueQueuedMasterDataTransfer(it) }
        }
    }
}
