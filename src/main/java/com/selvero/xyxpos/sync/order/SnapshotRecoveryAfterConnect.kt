/*
 * Copies the authoritative database from the master named by sn, then schedules role recovery with
 * the given decision. The request context is rechecked before each of the two steps. An optional
 * trace records the start, any failure, and a final release event carrying the outcome.
 * Cancellation propagates, and other exceptions are logged.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.log.CoreRecoveryTrace
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncRoleDecision
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Restores the authoritative database snapshot from the master and then schedules
 * role recovery; the trace always records how the snapshot work ended.
 */
internal suspend fun CoroutineScope.restoreSnapshotAfterConnect(
    context: DeviceControlRequestContext,
    trace: CoreRecoveryTrace?,
    connectionRecovered: Boolean,
    sn: String,
    manager: MasterSlaveSyncManager,
    decision: SyncRoleDecision,
    token: ShopDataScopeToken,
) {
    // Stays "interrupted" when a Throwable that is not an Exception escapes, so the release event
    // still has an outcome.
    var outcome = "interrupted"
    try {
        context.requireCurrent()
        trace?.event(
            stage = "snapshot_started",
            details = "force=$connectionRecovered",
        )
        // Only a non-recovered connection restricts the copy to the authoritative peer.
        OrderSyncTaskService.copyAuthoritativeDatabaseFromMaster(
            context = context,
            masterSn = sn,
            connectionRecovered,
            restrictToAuthoritativePeer = !connectionRecovered,
        )
        // Rechecked because the copy can take long, and scheduling must not follow a stale
        // request.
        context.requireCurrent()
        OrderSyncTaskService.scheduleRoleRecovery(manager, decision)
        outcome = "completed"
    } catch (failure: Exception) {
        // The failure is traced before the cancellation check, so a cancelled run is traced as a
        // failure while its outcome stays "interrupted".
        trace?.failure("snapshot_failed", failure)
        if (failure is CancellationException) {
            throw failure
        }
        outcome = "failed"
        CoreLogger.e(
            TAG,
            "设备上线权威快照恢复失败 peer=$sn shopId=${token.shopId}",
            failure,
        )
    } finally {
        trace?.event(
            stage = "snapshot_released",
            details = "outcome=$outcome",
        )
    }
}

/**
 * File-private tag used by the error log in this file.
 */
private const val TAG = "OrderSyncTaskService"
