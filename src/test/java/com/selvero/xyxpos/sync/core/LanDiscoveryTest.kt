package com.selvero.xyxpos.sync.core

import android.app.Application
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.sync.XLog
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageEndpoint
import com.selvero.xyxpos.sync.message.BusinessMessageRouteResolver
import com.selvero.xyxpos.sync.message.resolveBusinessMessageTargetSns
import com.selvero.xyxpos.testing.LoopbackPeers
import com.selvero.xyxpos.sync.model.LanSyncConfig
import com.selvero.xyxpos.sync.model.SyncAutoInitRequest
import com.selvero.xyxpos.sync.model.SyncChannelType
import com.selvero.xyxpos.sync.model.SyncDeviceLocation
import com.selvero.xyxpos.sync.model.SyncDeviceProfile
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncMasterState
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.model.SyncRoleDecisionReason
import java.net.DatagramSocket
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** UDP discovery between two peers of this code on loopback, and the master election that follows. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LanDiscoveryTest {

    /**
     * Binding port 0 makes the OS pick an unused port. The socket is closed at once so that the
     * code under test can bind that number itself.
     */
    private fun freeUdpPort() = DatagramSocket(0).use { it.localPort }
    private fun freeTcpPort() = ServerSocket(0).use { it.localPort }

    /**
     * Every profile shares shop 42 and key id "key-1", so peers differ only in sn, host flag,
     * master-since time and data version.
     */
    private fun profile(sn: String, isHost: Boolean, masterSince: Long = 0L, dataVersion: Long = 0L) =
        SyncDeviceProfile(
            sn = sn, shopId = 42L, displayName = sn, deviceType = SyncDeviceType.POS,
            capabilities = emptySet(), businessProtocolVersion = XLog.BUSINESS_PROTOCOL_VERSION,
            businessHmacKeyId = "key-1", appVersion = "1.0",
        ).copy(isHost = isHost, masterSinceMillis = masterSince, masterDataVersion = dataVersion)

    /**
     * Each request asks for a fresh TCP port. The persisted argument carries master state saved
     * from an earlier run, and null means there is none.
     */
    private fun request(sn: String, persisted: SyncMasterState?) = SyncAutoInitRequest(
        sn = sn, shopId = 42L, displayName = sn, deviceType = SyncDeviceType.POS,
        channelType = SyncChannelType.LAN, localLocation = SyncDeviceLocation("127.0.0.1", freeTcpPort()),
        kdsWorkResponsibilities = emptySet(), kdsBoundStallIds = emptySet(), capabilities = emptySet(),
        businessHmacKeyId = "key-1", persistedMasterState = persisted, appVersion = "1.0",
    )

    @Test
    fun slaveDiscoversMasterOverUdpAndElectsIt() {
        val udpPort = freeUdpPort()
        val masterTcpPort = freeTcpPort()
        // The responder listens on the shared UDP port and advertises the master's TCP port, which
        // is the port the locator must report back.
        val responder = LanDiscoveryResponder(LanSyncConfig(udpPort, masterTcpPort, "127.0.0.1"))
        assertTrue(responder.open(profile("MASTER-1", true, masterSince = 1_000L), SyncDeviceLocation("127.0.0.1", masterTcpPort)))
        try {
            // The locator is aimed at the responder's UDP port and gets its own fresh TCP port, so
            // the two sides do not bind the same TCP port.
            val locator = LanSyncLocator(
                LanSyncConfig(udpPort, freeTcpPort(), "127.0.0.1"),
                { listOf("127.0.0.1") },
                allowSubnetProbe = { false },
            )
            val peers = locator.discoverPeers(profile("SLAVE-1", false), SyncDeviceLocation("127.0.0.1", freeTcpPort()))

            val master = peers.first { it.profile.sn == "MASTER-1" }
            assertEquals(masterTcpPort, master.location.port)
            assertEquals(true, locator.discoverySucceeded)

            // With no persisted state and a host peer in the list, resolve picks that peer and
            // leaves the local profile as a non-host.
            val decision = LanMessageCodec.resolve(request("SLAVE-1", null), peers)
            assertEquals(SyncRoleDecisionReason.MASTER_FOUND_IN_CHANNEL, decision.reason)
            assertEquals("MASTER-1", decision.selectedMasterPeer?.profile?.sn)
            assertEquals(false, decision.localProfile.isHost)
        } finally {
            responder.close()
        }
    }

    @Test
    fun aRunningHostAnswersDiscoveryAndLearnsTheRequester() {
        // The host's own transport answers on its UDP port (no standalone responder).
        val lan = LoopbackPeers()
        val host = lan.manager(lan.udpMaster, lan.tcpMaster)
        // The host is started with persisted master state naming MASTER-1, and the test later
        // expects it to advertise isHost in its discovery answer.
        host.autoInitialize(lan.request("MASTER-1", lan.tcpMaster, SyncMasterState(7L, "MASTER-1", 1_000L)), null, emptyList())
        try {
            val requester = lan.peer("REPLICA-1", false, lan.tcpReplica)
            val locator = LanSyncLocator(LanSyncConfig(lan.udpMaster, lan.tcpReplica, "127.0.0.1"), { listOf("127.0.0.1") }, allowSubnetProbe = { false })

            val peers = locator.discoverPeers(requester.profile, requester.location)

            val master = peers.single { it.profile.sn == "MASTER-1" }
            assertEquals(lan.tcpMaster, master.location.port)
            assertEquals(true, master.profile.isHost)
            // Discovery works in both directions: besides answering, the host records the
            // requester with the TCP port the requester advertised.
            assertEquals(lan.tcpReplica, host.getPeers().single { it.profile.sn == "REPLICA-1" }.location.port)
        } finally {
            host.close()
        }
    }

    @Test
    fun persistedMasterYieldsOnlyToChannelMasterWithNewerData() {
        val state = SyncMasterState(shopId = 42L, masterSinceMillis = 5_000L, sn = "LOCAL-1")
        val olderData = SyncPeer(profile("OTHER-1", true, masterSince = 1_000L, dataVersion = 0L), SyncDeviceLocation("127.0.0.1", 1))
        val newerData = SyncPeer(profile("OTHER-2", true, masterSince = 9_000L, dataVersion = 3L), SyncDeviceLocation("127.0.0.1", 2))

        val kept = LanMessageCodec.resolve(request("LOCAL-1", state), listOf(olderData))
        // Equal data versions: the earlier master (OTHER-1, since 1000) wins over the local 5000.
        assertEquals(SyncRoleDecisionReason.MASTER_FOUND_IN_CHANNEL, kept.reason)

        // OTHER-2 became master later (9000) than the local 5000 but holds a higher data version
        // (3 against 0), and it is still chosen. Data version therefore outranks master age.
        val yielded = LanMessageCodec.resolve(request("LOCAL-1", state), listOf(newerData))
        assertEquals("OTHER-2", yielded.selectedMasterPeer?.profile?.sn)

        // With no peers, the persisted state keeps the device as host and keeps its original
        // master-since time of 5000.
        val alone = LanMessageCodec.resolve(request("LOCAL-1", state), emptyList())
        assertEquals(SyncRoleDecisionReason.PERSISTED_LOCAL_MASTER, alone.reason)
        assertEquals(true, alone.localProfile.isHost)
        assertEquals(5_000L, alone.localProfile.masterSinceMillis)
    }

    @Test
    fun aReplicaSendsItsBusinessToTheNewerMasterNotToAnOldOneGoneOffline() {
        val lan = LoopbackPeers()
        val replica = lan.manager(lan.udpReplica, lan.tcpReplica)
        // The old master (since 1000) was known, then marked offline; a newer master (since 2000) appears.
        replica.autoInitialize(lan.request("REPLICA-1", lan.tcpReplica, null), null, listOf(lan.peer("A-OLD", true, lan.tcpMaster)))
        try {
            // A-OLD is marked offline after start-up, and the expected target list below shows it
            // is no longer chosen.
            replica.markPeerOffline("A-OLD")
            val newer = lan.peer("B-NEW", true, lan.tcpMaster)
            // B-NEW is registered as found by the transport, with a master-since of 2000, which
            // makes it the newer of the two masters.
            replica.registerTransportDiscoveredPeer(newer.copy(profile = newer.profile.copy(masterSinceMillis = 2_000L)))
            // The message has an empty target set and requires an acknowledgement, so the route
            // resolver has to choose the destination.
            val change = BusinessMessage(
                messageId = "queue-1", type = BusinessMessageType.DINING_QUEUE_CHANGED, shopId = 7L, masterDataVersion = 0L,
                sourceSn = "REPLICA-1", sourceEndpoint = BusinessMessageEndpoint.POS, targetSns = emptySet(),
                businessKey = null, body = "{}", requireAck = true,
            )

            // Targets come from the business peers, the known peers, the route resolver and
            // whether the local device is host. For this replica, the only expected target is the
            // live newer master.
            val targets = resolveBusinessMessageTargetSns(
                change, replica.businessPeers, replica.getKnownPeers(), BusinessMessageRouteResolver.INSTANCE,
                replica.latestRoleDecision?.localProfile?.isHost,
            )

            assertEquals(listOf("B-NEW"), targets)
        } finally {
            replica.close()
        }
    }
}
