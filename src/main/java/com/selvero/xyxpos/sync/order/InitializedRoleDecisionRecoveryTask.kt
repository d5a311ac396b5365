/*
 * Resumes role handling after initialization. It first checks that the request is current, then
 * logs the manager's latest role decision and hands it to the service's role-recovery scheduling.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext

class InitializedRoleDecisionRecoveryTask(
    private val request: DeviceControlRequestContext,
    private val manager: MasterSlaveSyncManager,
) {
    suspend operator fun invoke() {
        // The check comes first so that nothing is logged or scheduled for a request that fails
        // it.
        request.requireCurrent()
        // A null decision, meaning none has been made yet, makes this a no-op.
        manager.latestRoleDecision?.let { coordinator ->
            CoreLogger.i(
                "OrderSyncTaskService",
                "isHost recovery after initialization decision=$coordinator",
            )
            OrderSyncTaskService.scheduleRoleRecovery(
                manager,
                coordinator,
            )
        }
    }
}
