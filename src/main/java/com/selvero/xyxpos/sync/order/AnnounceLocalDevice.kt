/*
 * Announces the local device, described by the config and shop scope token, to the peers already
 * registered with the sync manager by delegating to the order sync task service.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig

internal class AnnounceLocalDevice(
    private val manager: MasterSlaveSyncManager,
    private val config: SyncLocalDeviceConfig,
    private val token: ShopDataScopeToken
) {
    suspend fun run() {
        OrderSyncTaskService.announceLocalDeviceToRegisteredPeers(manager, config, token)
    }
}
