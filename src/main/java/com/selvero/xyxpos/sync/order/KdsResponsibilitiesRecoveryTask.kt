/*
 * Recomputes this device's KDS responsibilities and bound stall ids and stores them in the
 * manager's config and latest role decision, but only when they changed. It then pushes the new
 * profile to the transport and refreshes the KDS work registry. The config swap happens under
 * leaderFenceLock, and the transport call runs outside it.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext

class KdsResponsibilitiesRecoveryTask(
    private val request: DeviceControlRequestContext,
    private val manager: MasterSlaveSyncManager,
) {
    suspend operator fun invoke() {
        request.requireCurrent()
        // requireNotNull throws IllegalArgumentException if the service has no context or config
        // yet.
        val context = requireNotNull(OrderSyncTaskService.applicationContext)
        val config = requireNotNull(OrderSyncTaskService.localConfig)
        val resolved = OrderSyncTaskService.resolveLocalKdsResponsibilities(context, config)
        val boundStallIds = OrderSyncTaskService.resolveLocalKdsBoundStallIds(context, config)
        // Checked again after resolving, so a request that lapsed in the meantime writes nothing.
        request.requireCurrent()
        val updatedConfig = synchronized(manager.leaderFenceLock) {
            val current = manager.localConfig
            // Null means there is nothing to publish, either because there is no config or because
            // both values are already equal.
            if (
                current == null ||
                (
                    current.localProfile.kdsWorkResponsibilities == resolved &&
                        current.localProfile.kdsBoundStallIds == boundStallIds
                    )
            ) {
                return@synchronized null
            }
            val profile = current.localProfile.copy(
                kdsWorkResponsibilities = resolved,
                kdsBoundStallIds = boundStallIds,
            )
            val nextConfig = current.copy(localProfile = profile)
            manager.localConfig = nextConfig
            manager.latestRoleDecision = manager.latestRoleDecision?.copy(localProfile = profile)
            nextConfig
        }
        if (updatedConfig != null) {
            manager.transport.updateLocalDevice(
                updatedConfig.localProfile,
                updatedConfig.localLocation,
            )
        }
        // This runs even when nothing changed, and it uses the config read at the start, not
        // updatedConfig.
        OrderSyncTaskService.refreshKdsWorkRegistry(context, config, manager.peers)
    }
}
