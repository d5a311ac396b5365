package com.selvero.xyxpos.pos.diningqueue

import com.selvero.xyxpos.core.app.CoreFirstFrameGate
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.core.util.recoverApprovedAddDishContinuations
import com.selvero.xyxpos.sync.order.OrderSyncTaskServiceBusinessRecoverySweep5
import com.selvero.xyxpos.sync.order.OrderSyncTaskServiceBusinessRecoverySweep7
import com.selvero.xyxpos.sync.recovery.recoverAuditGaps
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.DeleteHeldOrderDeletionPending
import com.selvero.xyxpos.core.data.order.HeldOrderDeletion
import com.selvero.xyxpos.core.data.order.decode as decodeRefundAuditSnapshot
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * The suspend lambda the application launches on the sync service's scope as its business recovery
 * sweep (OrderSyncTaskService.businessRecoverySweepJob, id 9, the one constructed): the first
 * commit's DiningQueueActivityRefreshRemote step 9, runRecoverySweepLoop. arity and completion are
 * the compiled lambda's and take no part.
 */
class DiningQueueActivityRefreshRemote2<T>(
    @Suppress("unused") private val arity: Int,
    @Suppress("unused") private val completion: Continuation<Any?>?,
    @Suppress("unused") private val id: Int,
) : suspend (CoroutineScope) -> T {
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope): T = runRecoverySweepLoop() as T
}

// Once the startup frame is shown, schedules the business recovery steps every minute
// while a shop scope and a ready sync role are available.
internal suspend fun runRecoverySweepLoop() {
    CoreFirstFrameGate.awaitStartupDestinationFrame()
    while (true) {
        // Waits before the first sweep as well. A missing scope, manager, role decision or a
        // role that is not ready skips only this tick. The loop ends only by cancellation.
        delay(60_000L)
        val scopeToken = ShopDataScope.captureTokenOrNull() ?: continue
        val syncManager = OrderSyncTaskService.ensureManager() ?: continue
        val roleDecision = syncManager.latestRoleDecision ?: continue
        if (!roleDecision.ready) continue
        // One database reference is shared by every step scheduled in this tick.
        val database = CoreDatabaseManager.database
        OrderSyncTaskService.scheduleRecoverySteps(
            syncManager,
            scopeToken,
            arrayOf(
                "roleDataConvergence" to {
                    OrderSyncTaskService.scheduleRoleRecovery(syncManager, roleDecision)
                },
                "approvedContinuation" to {
                    OrderUtil.recoverApprovedAddDishContinuations()
                },
                "auditOutbox" to {
                    recoverAuditGaps(database, syncManager, scopeToken, roleDecision)
                },
                "heldDeletionOutbox" to {
                    OrderSyncTaskService.recoverHeldDeletionOutbox()
                },
                "orderMarkers" to {
                    // These three steps run inside the scope of the captured token, while the
                    // others receive the token as an argument.
                    OrderSyncTaskServiceBusinessRecoverySweep5(database, syncManager, scopeToken)
                        .runRecoverOrderSyncRequiredMarkers()
                },
                "orderOutbox" to {
                    OrderSyncTaskServiceBusinessRecoverySweep5(database, syncManager, scopeToken)
                        .runRecoverOrderTaskOutbox()
                },
                "mutationPublications" to {
                    OrderSyncTaskServiceBusinessRecoverySweep7(database, syncManager, scopeToken, roleDecision).run()
                },
                "quickOrderSettlement" to {
                    OrderSyncTaskServiceBusinessRecoverySweep5(database, syncManager, scopeToken)
                        .runBusinessRecovery()
                },
                "auditSnapshotCleanup" to {
                    OrderSyncTaskService.recoverAuditSnapshotCleanup(scopeToken)
                }
            ),
            null
        )
    }
}

/**
 * Publishes the held-order deletions the host recorded and has not published yet
 * (`held_order_deletion_pending:<shop>:<holdId>`, written with the deletion): each goes out as
 * HELD_ORDER_DELETED, then its own pending record is removed. Only the ready host publishes.
 */
internal suspend fun OrderSyncTaskService.recoverHeldDeletionOutbox() {
    if (currentLocalIsHost() != true) return
    val token = ShopDataScope.captureTokenOrNull() ?: return
    val database = CoreDatabaseManager.database
    val prefix = "held_order_deletion_pending:${token.shopId}:"
    val pending = withContext(Dispatchers.IO) { database.coreKeyValueDao().getByKeyPrefix(prefix) }
    for (record in pending) {
        ShopDataScope.requireUnchanged(token)
        val body = record.value ?: continue
        val root = JSONObject(body)
        val deletion = HeldOrderDeletion(
            holdId = root.getLong("holdId"),
            deletedAt = root.getLong("deletedAt"),
            orderDeleted = root.getBoolean("orderDeleted"),
            recordId = root.optLong("recordId").takeIf { it > 0L },
        )
        dispatchBusinessMessage(
            BusinessMessageType.HELD_ORDER_DELETED,
            body,
            orderId = deletion.holdId,
            businessKey = "held_order_deleted_${deletion.holdId}",
            shopId = token.shopId,
            scopeToken = token,
            database = database,
            validateExecution = { ShopDataScope.requireUnchanged(token) },
        )
        withContext(Dispatchers.IO) {
            ShopDataScope.withUnchanged(token) { DeleteHeldOrderDeletionPending(token, deletion).invoke() }
        }
    }
}

/**
 * Removes the per-attempt copies of the shop's refund-audit snapshots
 * (`order.refund.audit.v1:<shop>:<order>:<attempt>`) that no longer belong to the order's active
 * attempt (the `order.refund.audit.v1:<shop>:<order>` record); the active record and its own copy
 * stay.
 */
internal suspend fun OrderSyncTaskService.recoverAuditSnapshotCleanup(token: ShopDataScopeToken) {
    withContext(Dispatchers.IO) {
        ShopDataScope.requireUnchanged(token)
        val dao = CoreDatabaseManager.database.coreKeyValueDao()
        val prefix = "order.refund.audit.v1:${token.shopId}:"
        val rows = dao.getByKeyPrefix(prefix)
        val activeAttempts = rows
            .filter { !it.key.removePrefix(prefix).contains(':') }
            .associate { it.key to it.value?.let { value -> decodeRefundAuditSnapshot(value).attemptId } }
        for (row in rows) {
            val parts = row.key.removePrefix(prefix).split(':')
            if (parts.size != 2) continue
            if (activeAttempts["$prefix${parts[0]}"] == parts[1]) continue
            ShopDataScope.requireUnchanged(token)
            dao.deleteIfValue(row.key, row.value)
        }
    }
}
