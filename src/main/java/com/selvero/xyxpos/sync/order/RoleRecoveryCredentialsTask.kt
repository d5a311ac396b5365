/*
 * Loads the shop sync credentials for the request's token, then refreshes business data security
 * only if credentials came back.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.sync.ShopSyncCredentialsStore
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext

class RoleRecoveryCredentialsTask(
    private val request: DeviceControlRequestContext,
    private val manager: MasterSlaveSyncManager,
) {
    suspend operator fun invoke() {
        request.requireCurrent()
        // Only a latest decision whose local profile is the host takes ensureForMaster. A null
        // decision, a null profile, or a non-host profile falls to current().
        val credentials = if (manager.latestRoleDecision?.localProfile?.isHost == true) {
            ShopSyncCredentialsStore.ensureForMaster(
                request.token,
                request::requireCurrent,
            )
        } else {
            ShopSyncCredentialsStore.current(
                request.token,
                request::requireCurrent,
            )
        }
        if (credentials != null) {
            OrderSyncTaskService.refreshBusinessDataSecurity(request)
        }
    }
}
