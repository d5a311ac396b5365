package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import kotlinx.coroutines.CancellationException

/**
 * Once the communication with peer sn is confirmed: resumes the failed recovery steps (when asked
 * to), finds the peer (one discovery round when it is not known yet) and synchronizes business
 * data with it.
 */
internal suspend fun syncConfirmedPeer(
    requestContext: DeviceControlRequestContext,
    resumeRecoveries: Boolean,
    manager: MasterSlaveSyncManager,
    sn: String
) {
    requestContext.requireCurrent()
    if (resumeRecoveries) {
        for (recovery in OrderSyncTaskService.mutationPublicationRecoveries.values) {
            recovery.resumeFailedSteps()
        }
    }
    if (resumeRecoveries) {
        val masterSn = manager.latestRoleDecision?.selectedMasterPeer?.profile?.sn
        // Host-side recoveries resume only when the given sn is the currently selected master.
        if (masterSn == sn) {
            OrderSyncTaskService.replicaHeartbeatRecovery.resumeFailedSteps()
            OrderSyncTaskService.roleDataConvergenceRecovery.resumeFailedSteps()
            OrderSyncTaskService.servingRoleRecovery.resumeFailedSteps()
        }
    }
    // Without an application context there is nothing to sync with and the call ends.
    val applicationContext = OrderSyncTaskService.applicationContext ?: return
    // An unknown peer triggers one discovery round; a failed discovery ends the sync quietly
    val peer = manager.getBusinessPeers().firstOrNull { it.profile.sn == sn } ?: try {
        val discovered = manager.discoverPeers()
        // Discovery suspends, so the request is checked again before the results are recorded.
        requestContext.requireCurrent()
        OrderSyncTaskService.recordDiscoveredPeers(applicationContext, discovered)
        manager.getBusinessPeers().firstOrNull { it.profile.sn == sn }
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        null
    } ?: return
    requestContext.requireCurrent()
    OrderSyncTaskService.synchronizeConfirmedPeer(requestContext, peer, applicationContext, resumeRecoveries)
}
