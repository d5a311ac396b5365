package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.MasterSlaveSyncManager

/**
 * 刷新对端设备的在线状态。
 */
private fun OrderSyncTaskService.discoverPeersSnapshotRefresh(
    activeManager: MasterSlaveSyncManager,
    peers: List<DeviceEntity>
): suspend () -> Unit = {
    activeManager.refreshDevicePresence(peers)
}
