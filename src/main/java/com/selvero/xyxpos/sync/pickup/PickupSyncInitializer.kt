package com.selvero.xyxpos.sync.pickup

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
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

/**
 * The pickup rule refresh the application launches on the pickup scope: refreshes the rules
 * whenever the internet validation state changes. provider and completion are the compiled
 * lambda's captures and take no part.
 */
internal class PickupSyncInitialize12(
    @Suppress("unused") private val provider: Any,
    @Suppress("unused") private val completion: Continuation<Any?>?,
    @Suppress("unused") private val id: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        PickupSyncInitializer().collectConnectivityState()
    }
}
