/*
 * Runs two LanSyncTransport instances over loopback TCP: a master that queues every delivered
 * SyncMessage and a slave opened with no handler. open builds fresh peers and transports before
 * each test, and close shuts the slave before the master. The tests send a signed message through
 * sendSequence, push a hand-edited frame straight onto the master's socket, and send a presence
 * probe, then check what arrives or is refused.
 */
package com.selvero.xyxpos.sync.core

import android.app.Application
import com.selvero.xyxpos.sync.XLog
import com.selvero.xyxpos.sync.model.LanSyncConfig
import com.selvero.xyxpos.sync.model.SyncDeviceLocation
import com.selvero.xyxpos.sync.model.SyncDeviceProfile
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncMessage
import com.selvero.xyxpos.sync.model.SyncPayload
import com.selvero.xyxpos.sync.model.SyncPayloadType
import com.selvero.xyxpos.sync.model.SyncPeer
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** TCP JSON-line transport between two peers of this code on loopback. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LanSyncTransportTest {

    /**
     * Filled by the master's receive callback. The tests poll it with a timeout, so a message that
     * never arrives shows up as null instead of hanging the test.
     */
    private val received = LinkedBlockingQueue<SyncMessage>()
    private lateinit var master: LanSyncTransport
    private lateinit var slave: LanSyncTransport
    private lateinit var masterPeer: SyncPeer
    private lateinit var slavePeer: SyncPeer
    /**
     * Key id "key-1" matches what both peers advertise, and the master data version 7 is asserted
     * on the delivered message.
     */
    private val security = BusinessDataTransportSecurity(7L, "key-1", ByteArray(32) { it.toByte() })

    private fun freeUdpPort() = DatagramSocket(0).use { it.localPort }
    private fun freeTcpPort() = ServerSocket(0).use { it.localPort }

    private fun peer(sn: String, isHost: Boolean, tcpPort: Int) = SyncPeer(
        SyncDeviceProfile(
            sn = sn, shopId = 42L, displayName = sn, deviceType = SyncDeviceType.POS,
            capabilities = emptySet(), businessProtocolVersion = XLog.BUSINESS_PROTOCOL_VERSION,
            businessHmacKeyId = "key-1", appVersion = "1.0",
        ).copy(isHost = isHost),
        SyncDeviceLocation("127.0.0.1", tcpPort),
    )

    @Before
    fun open() {
        val masterTcp = freeTcpPort()
        val slaveTcp = freeTcpPort()
        masterPeer = peer("MASTER-1", true, masterTcp)
        slavePeer = peer("SLAVE-1", false, slaveTcp)
        // Each transport gets its own UDP port and the TCP port its peer advertises, so the two
        // never share a socket.
        master = LanSyncTransport(LanSyncConfig(freeUdpPort(), masterTcp, "127.0.0.1"))
        slave = LanSyncTransport(LanSyncConfig(freeUdpPort(), slaveTcp, "127.0.0.1"))
        master.open(masterPeer.profile, masterPeer.location) { received.put(it) }
        // The slave gets a null handler because it only sends in these tests.
        slave.open(slavePeer.profile, slavePeer.location, null)
    }

    @After
    fun close() {
        slave.close()
        master.close()
    }

    @Test
    fun signedMessageArrivesIntactAndPassesBusinessHmac() {
        val message = SyncMessage(
            fromSn = "SLAVE-1", shopId = 42L, toSn = "MASTER-1",
            payload = SyncPayload(SyncPayloadType.DATA, "{\"order\":\"A-1\"}", 1_700_000_000_000L),
            businessProtocolVersion = XLog.BUSINESS_PROTOCOL_VERSION,
        )
        val connected = LinkedBlockingQueue<String>()

        // sendSequence receives the target, an empty list, pairs of message and security, and a
        // 3000 ms timeout. Its callback gets the connected address, which the test expects to be
        // 127.0.0.1.
        assertTrue(slave.sendSequence(masterPeer, emptyList(), sequenceOf(message to security), 3_000L) { connected.put(it) })

        // The !! makes a message that never arrived fail the test immediately.
        val arrived = received.poll(5, TimeUnit.SECONDS)!!
        assertEquals("127.0.0.1", connected.poll(1, TimeUnit.SECONDS))
        assertEquals(message.payload, arrived.payload)
        assertEquals(7L, arrived.masterDataVersion)
        assertEquals(BusinessDataTransportAuthResult.ACCEPTED, verify(arrived, security))
        assertEquals(
            BusinessDataTransportAuthResult.SIGNATURE_INVALID,
            verify(arrived.copy(payload = arrived.payload.copy(body = "{\"order\":\"A-2\"}")), security),
        )
    }

    @Test
    fun tamperedFrameIsDroppedByIntegrityCheck() {
        val signed = Okio.sign(
            SyncMessage("SLAVE-1", 42L, "MASTER-1", SyncPayload(SyncPayloadType.DATA, "{\"n\":1}", 1L), XLog.BUSINESS_PROTOCOL_VERSION),
            security,
        )
        val original = LanMessageCodec.encodeSyncMessage(signed)
        // The body sits inside the encoded line as an escaped JSON string, which is why the search
        // text has doubled backslashes. The assertion that follows confirms the replacement really
        // happened.
        val line = original.replace("{\\\"n\\\":1}", "{\\\"n\\\":2}")
        assertTrue(line != original)
        // The edited line is written on a raw socket with a trailing newline, bypassing the
        // slave's sender entirely.
        Socket().use { socket ->
            socket.connect(InetSocketAddress("127.0.0.1", masterPeer.location.port!!), 3_000)
            socket.getOutputStream().write((line + "\n").toByteArray(Charsets.UTF_8))
            socket.getOutputStream().flush()
        }
        // If nothing is delivered within one second, the master dropped the frame instead of
        // passing it on.
        assertNull(received.poll(1, TimeUnit.SECONDS))
    }

    @Test
    fun presenceProbeAnswersWithTheTargetsProfile() {
        val admitted = LinkedBlockingQueue<String>()
        val reply = request(slavePeer, masterPeer, listOf(masterPeer.location), { admitted.put("ok") }, { admitted.put(it) })

        // The reply's "peer" field holds a discovery response that decodes to the master's own
        // profile.
        val responder = LanMessageCodec.decodeDiscoveryResponse(reply.getString("peer"), null)
        assertEquals("MASTER-1", responder.profile.sn)
        assertEquals(true, responder.profile.isHost)
        assertTrue(admitted.contains("127.0.0.1"))
    }
}
