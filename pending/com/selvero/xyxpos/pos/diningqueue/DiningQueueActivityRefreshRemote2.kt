package com.selvero.xyxpos.pos.diningqueue

import com.selvero.xyxpos.core.app.CoreFirstFrameGate
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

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
                    syncManager.recoverRoleData(scopeToken)
                },
                "approvedContinuation" to {
                    OrderSyncTaskService.recoverApprovedContinuation()
                },
                "auditOutbox" to {
                    syncManager.recoverAuditOutbox(database, scopeToken, roleDecision)
                },
                "heldDeletionOutbox" to {
                    OrderSyncTaskService.recoverHeldDeletionOutbox()
                },
                "orderMarkers" to {
                    // These three steps run inside the scope of the captured token, while the
                    // others receive the token as an argument.
                    database.withScope(scopeToken) {
                        syncManager.recoverOrderMarkers()
                    }
                },
                "orderOutbox" to {
                    database.withScope(scopeToken) {
                        syncManager.recoverOrderOutbox()
                    }
                },
                "mutationPublications" to {
                    syncManager.recoverMutationPublications(database, scopeToken, roleDecision)
                },
                "quickOrderSettlement" to {
                    database.withScope(scopeToken) {
                        syncManager.recoverQuickOrderSettlement()
                    }
                },
                "auditSnapshotCleanup" to {
                    OrderSyncTaskService.recoverAuditSnapshotCleanup(scopeToken)
                }
            ),
            null
        )
    }
}
