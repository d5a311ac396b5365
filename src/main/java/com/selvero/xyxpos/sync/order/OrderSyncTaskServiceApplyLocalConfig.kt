/*
 * Applies a local sync device config for the current shop and returns a runtime snapshot. The
 * public extension pins the application context, checks the shop scope token and opens the
 * database off the main thread. It then runs the rebuild under the shared init mutex, and
 * afterwards, outside the lock, releases the staff session for the config's device type. Under the
 * lock, the config is persisted if asked and the device purpose is published. The running sync
 * manager is kept when shop, binding generation and config all match; otherwise it is released and
 * replaced, and the new one may take over its peers. Recovery steps are scheduled on the new
 * manager.
 */
package com.selvero.xyxpos.sync.order

import android.content.Context

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreDevicePurposeLifecycle
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.model.SyncRuntimeSnapshot
import com.selvero.xyxpos.sync.model.toBackendDevicePurpose

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

suspend fun OrderSyncTaskService.applyLocalConfigInternal(
    context: Context,
    expectedShopToken: ShopDataScopeToken?,
    config: SyncLocalDeviceConfig,
    persistConfig: Boolean
): SyncRuntimeSnapshot {
    val applicationContext = context.applicationContext
    // The application context, not the caller's context, goes into shared service state, so later
    // work keeps no reference to a short-lived component.
    OrderSyncTaskService.applicationContext = applicationContext
    // With no expected token, the scope active at this moment is captured. With a caller's token,
    // requireUnchanged throws if the shop scope moved since that token was taken.
    val shopToken = expectedShopToken ?: ShopDataScope.captureToken()
    ShopDataScope.requireUnchanged(shopToken)
    val shopId = shopToken.shopId
    // Make sure the database is open before taking the init lock.
    withContext(Dispatchers.IO) { CoreDatabaseManager.database }
    // Holding initMutex keeps two config applications from releasing and creating managers at the
    // same time.
    return OrderSyncTaskService.initMutex.withLock {
        initializeLocalConfig(
            context = applicationContext,
            shopToken = shopToken,
            shopId = shopId,
            config = config,
            persistConfig = persistConfig
        )
    }.also {
        // This runs only after the locked block returned without throwing, including the early
        // return when nothing needed rebuilding, and it runs after the lock is already released.
        OrderSyncTaskService.releaseStaffSessionForDevicePurpose(
        deviceType = config.deviceType,
        shopToken = shopToken
        )
    }
}

/**
 * Called only from applyLocalConfigInternal, with initMutex held.
 */
private suspend fun initializeLocalConfig(
    context: Context,
    shopToken: ShopDataScopeToken,
    shopId: Long,
    config: SyncLocalDeviceConfig,
    persistConfig: Boolean
): SyncRuntimeSnapshot {
    // Persisting runs inside withUnchanged for the token, and the scope is checked again
    // afterwards because it may have moved while persisting.
    ShopDataScope.withUnchanged(shopToken) {
        OrderSyncTaskService.persistLocalConfig(
            context = context,
            persistConfig = persistConfig,
            config = config
        )
    }
    ShopDataScope.requireUnchanged(shopToken)
    CoreDevicePurposeLifecycle.publish(config.deviceType.toBackendDevicePurpose(), shopToken)
    // The standalone discovery responder is closed on both paths, before the fast-path return as
    // well.
    OrderSyncTaskService.closeStandaloneDiscoveryResponderLocked()
    val activeSyncManager = OrderSyncTaskService.syncManager
    // Fast path: the same shop, the same binding generation and an equal config mean the current
    // manager is reused unchanged.
    if (
        activeSyncManager != null &&
        OrderSyncTaskService.syncManagerShopId == shopId &&
        OrderSyncTaskService.syncManagerBindingGeneration == shopToken.generation &&
        OrderSyncTaskService.localConfig == config
    ) {
        return OrderSyncTaskService.buildRuntimeSnapshot()
    }
    var preservedPeers = emptyList<SyncPeer>()
    // Peers carry over under a looser rule than the fast path, needing only the same sn. For
    // example, a config with the same sn but another deviceType fails the fast path yet keeps the
    // old manager's peers.
    val canTransferManagedPeers = activeSyncManager != null &&
        OrderSyncTaskService.syncManagerShopId == shopId &&
        OrderSyncTaskService.syncManagerBindingGeneration == shopToken.generation &&
        OrderSyncTaskService.localConfig?.sn == config.sn
    if (canTransferManagedPeers) {
        // Peers are read here, before releaseManagerLocked, because the manager being released is
        // their only source.
        preservedPeers = activeSyncManager?.peers.orEmpty()
        if (preservedPeers.isNotEmpty()) {
            CoreLogger.i(
                "OrderSyncTaskService",
                "retain peers across local config rebuild sn=${config.sn}, peers=${preservedPeers.map { it.profile.sn }}"
            )
        }
    }
    OrderSyncTaskService.releaseManagerLocked()
    val manager = OrderSyncTaskService.createInitializedManager(
        context = context,
        config = config,
        shopToken = shopToken,
        preservedPeers = preservedPeers
    )
    OrderSyncTaskService.publishInitializedManager(
        context = context,
        manager = manager,
        config = config,
        shopToken = shopToken
    )
    // The database is read once and captured by the staffPurposeRemoval step, which runs later.
    val db = CoreDatabaseManager.database
    OrderSyncTaskService.scheduleInitializedRoleRecovery(manager)
    // Each step is passed as a name paired with a suspend lambda, and the lambdas capture the new
    // manager, config and token.
    OrderSyncTaskService.scheduleRecoverySteps(
        manager = manager,
        shopToken = shopToken,
        arrayOf(
            "staffPurposeRemoval" to suspend {
                OrderSyncTaskService.staffPurposeRemovalStep(db, shopToken)
            },
            "devicePresence" to suspend { OrderSyncTaskService.devicePresenceStep(manager) },
            "deviceMembership" to suspend {
                OrderSyncTaskService.deviceMembershipStep(manager, config, shopToken)
            },
        ),
        null
    )
    return OrderSyncTaskService.buildRuntimeSnapshot()
}
