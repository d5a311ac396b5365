/*
 * Runs under ShopDataScope.withUnchanged for the token. It checks for cancellation and that the
 * config is the committed runtime config, then writes the manager, shop id, generation and config
 * into OrderSyncTaskService as one group.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive
import retrofit2.SyncLocalConfigPrefs

// Publishes the sync manager and local config for the shop binding, as long as the binding is unchanged.
class SyncManagerBindingAction(
    private val token: ShopDataScopeToken,
    private val context: CoroutineContext,
    private val prefs: SyncLocalConfigPrefs,
    private val config: SyncLocalDeviceConfig,
    private val manager: MasterSlaveSyncManager
) : () -> Unit {
    override operator fun invoke() {
        ShopDataScope.withUnchanged(token) {
            context.ensureActive()
            // A config that fails this check stops the step before any field is written.
            OrderSyncTaskService.requireCommittedRuntimeConfig(prefs, config)
            // The four fields are written under peerBackendIdentityLock, which PeerBindingAction
            // also holds while it reads peer identities. Code that holds the lock sees either all
            // four updated or none of them.
            synchronized(OrderSyncTaskService.peerBackendIdentityLock) {
                OrderSyncTaskService.syncManager = manager
                OrderSyncTaskService.syncManagerShopId = token.shopId
                OrderSyncTaskService.syncManagerBindingGeneration = token.generation
                OrderSyncTaskService.localConfig = config
            }
        }
    }
}
