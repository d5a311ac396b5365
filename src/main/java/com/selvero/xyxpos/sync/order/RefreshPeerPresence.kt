/*
 * Asks the sync manager to refresh presence for each current peer, identified by its profile's sn
 * value.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.MasterSlaveSyncManager

internal class RefreshPeerPresence(
    private val manager: MasterSlaveSyncManager
) {
    suspend fun run() {
        manager.refreshDevicePresence(manager.peers.map { it.profile.sn })
    }
}
