/*
 * Publishes a fixed series of remote snapshots for one order, with each step guarded so that a
 * failure is logged as a diagnostic and the next step still runs. The local publish helper wraps
 * every step. It checks the shop scope token, runs the block inside the current flow trace when
 * one exists, and sets a shared flag on any non-cancellation exception. Steps run in this order:
 * approval_view, handover_view, order_revision, the two inventory steps, order_notice, and then
 * defer_views only when an earlier step failed.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreErrorLogStore
import com.selvero.xyxpos.core.log.CoreFlowTrace
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.order.OrderSyncEnvelope
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.core.log.RxJavaPlugins
import kotlin.coroutines.cancellation.CancellationException

/**
 * 订单远端快照按类别发布；单个快照发布失败只记录诊断，不中断后续发布。
 */
internal class OrderUtilCompleteOrderSettlementReplicaPublish(
    private val envelope: OrderSyncEnvelope,
    private val database: CoreRoomDatabase,
    private val orderId: Long,
    private val shopToken: ShopDataScopeToken?,
    private val manager: MasterSlaveSyncManager,
    private val eventId: String,
    private val aggregateId: String,
    private val deskRecordId: Long?
) {
    suspend operator fun invoke(): OrderSyncTaskService.AppliedTaskResult {
        // This is set by any failed publish, and defer_views is published only when it is true.
        var secondarySnapshotFailed = false
        // Local function, so it can set secondarySnapshotFailed in the enclosing invoke directly.
        // The label is used for both the trace operation name and the diagnostic key.
        suspend fun publish(
            snapshotKind: String,
            block: suspend () -> Unit
        ) {
            try {
                // The scope check sits inside the try, so a failing check counts as one failed
                // snapshot and the later publishes still run.
                ShopDataScope.requireUnchanged(shopToken)
                val trace: CoreFlowTrace? = CoreErrorLogStore.current()
                // With no current trace the block still runs, just without the replica.publish
                // operation label.
                if (trace != null) {
                    trace.run(
                        operation = "replica.publish.$snapshotKind",
                        block = block
                    )
                } else {
                    block()
                }
            } catch (t: CancellationException) {
                throw t
            } catch (e: Exception) {
                secondarySnapshotFailed = true
                // The message carries the event, order and aggregate ids plus only the exception's
                // simple class name, not its message or stack.
                RxJavaPlugins.diagnosticOrNull("remote_order_$snapshotKind") {
                    "snapshot=$snapshotKind|event=$eventId|order=$orderId " +
                        "|aggregateId=$aggregateId|error=${e.javaClass.simpleName}"
                }
            }
        }

        publish("approval_view") {
            AutoTableClearCoordinatorScheduleRecord(
                database = database,
                orderId = orderId,
                shopToken = shopToken,
                requireActionInput = manager
            ).invoke()
        }
        publish("handover_view") {
            ShopScopedDataManagerRefreshSteps(deskRecordId = deskRecordId).invoke()
        }
        publish("order_revision") {
            OrderSyncTaskServiceCommitRemoteSnapshot3(
                orderId = orderId,
                deskRecordId = deskRecordId
            ).invoke()
        }
        // Both inventory snapshots are skipped when the envelope carries none.
        if (envelope.inventorySnapshots.isNotEmpty()) {
            publish("inventory_cache") {
                SyncEventLedgerReserveIncomingWithLease7(
                    database = database,
                    shopToken = shopToken
                ).invoke()
            }
            publish("inventory_notice") {
                PosApplicationOnCreate29664().invoke()
            }
        }
        publish("order_notice") {
            OrderSyncTaskServiceCommitRemoteSnapshot6(orderId).invoke()
        }
        // If defer_views itself fails, the flag is set again but nothing reads it afterwards, so
        // that failure appears only as a diagnostic.
        if (secondarySnapshotFailed) {
            publish("defer_views") {
                // 有快照发布失败时才补发一次 defer_views
                OrderUtilFinishApprovalPostCommit2(
                    database = database,
                    orderId = orderId,
                    shopToken = shopToken
                ).invoke()
            }
        }
        // A result is returned even when publishes failed. Failures show only in diagnostics.
        return OrderSyncTaskService.AppliedTaskResult()
    }
}
