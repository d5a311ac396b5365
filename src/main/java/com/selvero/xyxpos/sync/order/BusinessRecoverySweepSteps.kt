/*
 * These are two recovery steps run after a role change. One makes business data agree with the
 * latest role decision, and the other announces this device to registered peers. Both work under
 * the caller's shop scope token.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager

internal suspend fun OrderSyncTaskService.recoverRoleDataAfterRoleChange(
    wrapper: MasterSlaveSyncManager,
    token: ShopDataScopeToken
) {
    try {
        // If there is no role decision yet, nothing is synchronized.
        wrapper.latestRoleDecision?.let { decision ->
            synchronizeBusinessDataAfterRoleChange(
                decision,
                requireControlRequestContext(
                    manager = wrapper,
                    token = token
                )
            )
        }
    } catch (_: RoleDataConvergenceObsoleteException) {
        // 本轮角色数据收敛已过期，直接结束。
    }
}

internal suspend fun OrderSyncTaskService.announceLocalDeviceAfterRecovery(
    wrapper: MasterSlaveSyncManager,
    token: ShopDataScopeToken
) {
    // If localConfig is null, no announcement is sent.
    localConfig?.let { config ->
        announceLocalDeviceToRegisteredPeers(
            manager = wrapper,
            config = config,
            token = token
        )
    }
}
