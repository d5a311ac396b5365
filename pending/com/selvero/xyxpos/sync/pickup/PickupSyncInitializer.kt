package com.selvero.xyxpos.sync.pickup

import com.selvero.xyxpos.core.coroutine.collectIsolated
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.network.CoreConnectivityMonitor
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

internal class PickupSyncInitializer {
    suspend fun collectConnectivityState() {
        // Refresh pickup rules whenever the internet validation state changes.
        CoreConnectivityMonitor.state
            .map { it.internetValidation }
            .distinctUntilChanged()
            .collectIsolated {
                refreshRulesIfNeeded()
            }
    }

    private fun refreshRulesIfNeeded() {
        val origin = currentLeadershipFence()
            ?: return
        PickupSync.refreshRules(origin, true)
    }

    /**
     * Returns null, so no refresh happens, when there is no sync manager, no shop token, or no
     * local leader fence token.
     */
    private fun currentLeadershipFence(): PickupSync.Origin? {
        val syncManager = OrderSyncTaskService.syncManager ?: return null
        val shopId = ShopDataScope.captureTokenOrNull()
            ?: return null
        val leaderFenceToken = syncManager.currentLocalLeaderFenceToken()
            ?: return null
        return PickupSync.Origin(
            syncManager,
            shopId,
            CoreDatabaseManager.database,
            leaderFenceToken,
        )
    }
}
