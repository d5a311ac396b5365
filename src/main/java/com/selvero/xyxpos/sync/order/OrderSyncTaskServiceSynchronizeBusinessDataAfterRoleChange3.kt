package com.selvero.xyxpos.sync.order

import android.content.Context

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.AutoTableClearCoordinator
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.ordersystem.realdata.ManualStoreConfigurationSync
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncRoleDecision

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class OrderSyncTaskServiceSynchronizeBusinessDataAfterRoleChange3(
    private val context: Context?,
) {
    suspend fun runReconcile() {
        // The token is captured on the caller's side before the IO switch, so reconciliation uses
        // the shop scope current at call time.
        val token = ShopDataScope.captureToken()
        withContext(Dispatchers.IO) {
            AutoTableClearCoordinator.reconcileCurrentSettings(
                token,
                false,
                context!!,
            )
        }
    }

    suspend fun runManualStoreConfigurationSync() {
        // Throws NullPointerException when built without a context, before any capture or IO work.
        val appContext = context!!
        // Origin comes from the caller's coroutine context, captured before switching to IO.
        val origin = ManualStoreConfigurationSync.capture(coroutineContext)
        withContext(Dispatchers.IO) {
            check(
                ManualStoreConfigurationSync.enqueueCaptured(
                    appContext,
                    emptyList(),
                    "device_assignment_completed",
                    origin,
                    java.util.UUID.randomUUID().toString(),
                )
            ) { "主数据任务未被系统接收 trigger=device_assignment_completed" }
        }
    }
}

/**
 * Brings this device's business data in line with a new role decision: the order task outbox and
 * the order sync-required markers, then the auto table-clear jobs and a master-data refresh of every
 * task. Before each step the decision must still be the manager's current one, else
 * RoleDataConvergenceObsoleteException ends the round.
 */
internal suspend fun OrderSyncTaskService.synchronizeBusinessDataAfterRoleChange(
    decision: SyncRoleDecision,
    requestContext: DeviceControlRequestContext,
) {
    val requireCurrent = RoleConvergenceCheck(
        requestContext,
        requestContext.manager,
        roleDataConvergenceKey(decision),
        requestContext.token,
        decision,
        0,
    )
    val database = CoreDatabaseManager.database
    val steps = OrderSyncTaskServiceSynchronizeBusinessDataAfterRoleChange3(applicationContext)
    requireCurrent()
    recoverOrderTaskOutboxAfterRoleChange(database, requestContext)
    requireCurrent()
    recoverOrderSyncMarkersAfterRoleChange(database, requestContext)
    requireCurrent()
    steps.runReconcile()
    requireCurrent()
    steps.runManualStoreConfigurationSync()
}
