package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncPeer

/**
 * 刷新对端设备的在线状态。
 */
private fun OrderSyncTaskService.discoverPeersSnapshotRefresh(
    activeManager: MasterSlaveSyncManager,
    peers: List<SyncPeer>
): suspend () -> Unit = {
    activeManager.refreshDevicePresence(peers.map { it.profile.sn })
}
