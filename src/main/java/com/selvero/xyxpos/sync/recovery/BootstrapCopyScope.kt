/*
 * Bundles what a bootstrap copy needs from one peer: the sync manager, the shop scope token, and
 * the peer's serial, master-since time, HMAC key id, protocol version and channel.
 */
package com.selvero.xyxpos.sync.recovery

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncPeer

data class BootstrapCopyScope(
    val manager: MasterSlaveSyncManager,
    val token: ShopDataScopeToken,
    val sourceSn: String,
    val masterSinceMillis: Long,
    val keyId: String,
    val protocolVersion: Int,
    val channel: String
) {
    /**
     * Takes these values from the peer's profile and location. The channel is lowercased, so "LAN"
     * and "lan" give the same value.
     */
    constructor(manager: MasterSlaveSyncManager, token: ShopDataScopeToken, peer: SyncPeer) : this(
        manager = manager,
        token = token,
        sourceSn = peer.profile.sn,
        masterSinceMillis = peer.profile.masterSinceMillis,
        keyId = peer.profile.businessHmacKeyId,
        protocolVersion = peer.profile.businessProtocolVersion,
        channel = peer.location.channel.lowercase()
    )
}
