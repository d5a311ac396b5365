/*
 * Builds the pieces each loopback test needs for two sync managers. `manager` makes a
 * MasterSlaveSyncManager with a LanSyncLocator that has no extra addresses and subnet probing
 * turned off. `peer` makes the SyncPeer entries each side is seeded with. `request` makes the
 * SyncAutoInitRequest each manager starts from. Each profile and request uses shop 7, key id
 * "key-1" and app version "1.0". A new instance picks four fresh ports, which is why tests create
 * one per test instance.
 */
package com.selvero.xyxpos.testing

import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.XLog
import com.selvero.xyxpos.sync.core.BusinessDataTransportSecurity
import com.selvero.xyxpos.sync.core.LanMessageCodec
import com.selvero.xyxpos.sync.core.LanSyncLocator
import com.selvero.xyxpos.sync.core.LanSyncTransport
import com.selvero.xyxpos.sync.model.LanSyncConfig
import com.selvero.xyxpos.sync.model.SyncAutoInitRequest
import com.selvero.xyxpos.sync.model.SyncChannelType
import com.selvero.xyxpos.sync.model.SyncDeviceCapability
import com.selvero.xyxpos.sync.model.SyncDeviceLocation
import com.selvero.xyxpos.sync.model.SyncDeviceProfile
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncMasterState
import com.selvero.xyxpos.sync.model.SyncPeer
import java.net.DatagramSocket
import java.net.ServerSocket

/**
 * Two LAN sync managers of this code on loopback, shop 7, one shared HMAC key "key-1": free ports,
 * the peer profiles each side is seeded with, and the auto-init requests.
 */
class LoopbackPeers {
    /**
     * One security object serves both providers of both managers. Its key id matches
     * businessHmacKeyId in every profile and request built here.
     */
    internal val security = BusinessDataTransportSecurity(0L, "key-1", ByteArray(32) { it.toByte() })
    /**
     * Each port is found by binding to port 0, reading the port the system chose and closing the
     * socket again. UDP and TCP ports are chosen separately.
     */
    val udpMaster = DatagramSocket(0).use { it.localPort }
    val udpReplica = DatagramSocket(0).use { it.localPort }
    val tcpMaster = ServerSocket(0).use { it.localPort }
    val tcpReplica = ServerSocket(0).use { it.localPort }

    /**
     * A host gets masterSinceMillis 1_000 and a non-host gets 0, which lines up with the
     * SyncMasterState(…, 1_000L) the tests persist. Capabilities start empty, and callers copy the
     * profile to add some.
     */
    fun peer(sn: String, isHost: Boolean, tcpPort: Int, deviceType: SyncDeviceType = SyncDeviceType.POS) = SyncPeer(
        SyncDeviceProfile(
            sn = sn, shopId = 7L, displayName = sn, deviceType = deviceType,
            capabilities = emptySet(), businessProtocolVersion = XLog.BUSINESS_PROTOCOL_VERSION,
            businessHmacKeyId = "key-1", appVersion = "1.0",
        ).copy(isHost = isHost, masterSinceMillis = if (isHost) 1_000L else 0L),
        SyncDeviceLocation("127.0.0.1", tcpPort),
    )

    /**
     * Each manager runs on the given UDP and TCP ports, bound to 127.0.0.1.
     */
    fun manager(udpPort: Int, tcpPort: Int) = LanSyncConfig(udpPort, tcpPort, "127.0.0.1").let { config ->
        MasterSlaveSyncManager(
            LanSyncLocator(config, { emptyList() }, allowSubnetProbe = { false }),
            LanSyncTransport(config),
            LanMessageCodec,
            { security },
            { security },
        )
    }

    /**
     * `persisted` is null for a device with no stored master state, as the replicas in the tests
     * are started.
     */
    fun request(
        sn: String, tcpPort: Int, persisted: SyncMasterState?, deviceType: SyncDeviceType = SyncDeviceType.POS,
        capabilities: Set<SyncDeviceCapability> = emptySet(),
    ) = SyncAutoInitRequest(
        sn = sn, shopId = 7L, displayName = sn, deviceType = deviceType,
        channelType = SyncChannelType.LAN, localLocation = SyncDeviceLocation("127.0.0.1", tcpPort),
        kdsWorkResponsibilities = emptySet(), kdsBoundStallIds = emptySet(), capabilities = capabilities,
        businessHmacKeyId = "key-1", persistedMasterState = persisted, appVersion = "1.0",
    )
}
