package com.selvero.xyxpos.sync.presence

import android.app.Application
import android.os.Looper
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.app.CoreFirstFrameGate
import com.selvero.xyxpos.core.data.order.OrderTerminalStateSweepRunScheduled2
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.sync.MasterSlaveSyncListener
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageCodec
import com.selvero.xyxpos.sync.message.BusinessMessageEndpoint
import com.selvero.xyxpos.sync.model.SyncChannelType
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import com.selvero.xyxpos.sync.model.SyncMasterState
import com.selvero.xyxpos.sync.model.SyncMessage
import com.selvero.xyxpos.sync.model.SyncPayload
import com.selvero.xyxpos.sync.model.SyncPayloadType
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.order.OrderSyncTaskListener
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.testing.LoopbackPeers
import com.selvero.xyxpos.testing.forgetOpenedDatabase
import com.selvero.xyxpos.testing.onBackgroundThread
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The presence job the application launches (OrderTerminalStateSweepRunScheduled2 id 3) sends the
 * serving master's device heartbeat to its business peer over loopback, and the peer's ACK marks
 * the link confirmed on the master.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeviceHeartbeatLoopTest {

    private val lan = LoopbackPeers()
    private lateinit var replica: MasterSlaveSyncManager
    private val heartbeats = LinkedBlockingQueue<BusinessMessage>()
    private val loop = CoroutineScope(Job() + Dispatchers.IO)

    /** The replica only keeps the heartbeats that reach it. */
    private inner class HeartbeatListener(manager: MasterSlaveSyncManager) : MasterSlaveSyncListener(manager) {
        override fun onPeerDiscovered(peer: SyncPeer) = Unit
        override fun onPeerShopObserved(localShopId: Long, peer: SyncPeer) = Unit
        override fun schedulePeerCredentialRepair(context: DeviceControlRequestContext, peerSn: String) = Unit
        override fun prepareMessageDelivery(message: SyncMessage) = MessageDelivery({}) {
            if (message.payload.type == SyncPayloadType.DATA) {
                BusinessMessageCodec.decodeOrNull(7L, message.payload.body)
                    ?.takeIf { it.type == BusinessMessageType.DEVICE_HEARTBEAT }
                    ?.let(heartbeats::add)
            }
        }
    }

    @Before
    fun startBothPeers() {
        forgetOpenedDatabase()
        ShopInfoManager.boundShopIdProvider = { 7L }
        onBackgroundThread { CoreDatabaseManager.init(RuntimeEnvironment.getApplication()) }
        val master = lan.manager(lan.udpMaster, lan.tcpMaster)
        master.autoInitialize(
            lan.request("MASTER-1", lan.tcpMaster, SyncMasterState(7L, "MASTER-1", 1_000L)),
            OrderSyncTaskListener(master),
            listOf(lan.peer("REPLICA-1", false, lan.tcpReplica)),
        )
        OrderSyncTaskService.publishInitializedManager(
            RuntimeEnvironment.getApplication(),
            master,
            SyncLocalDeviceConfig("MASTER-1", "MASTER-1", SyncChannelType.LAN, SyncDeviceType.POS, lan.udpMaster, lan.tcpMaster),
            ShopDataScope.captureToken(),
        )
        replica = lan.manager(lan.udpReplica, lan.tcpReplica)
        replica.autoInitialize(
            lan.request("REPLICA-1", lan.tcpReplica, null),
            HeartbeatListener(replica),
            listOf(lan.peer("MASTER-1", true, lan.tcpMaster)),
        )
        replica.probeDevicePresence("MASTER-1")
        master.probeDevicePresence("REPLICA-1")
    }

    @After
    fun stopBothPeers() {
        loop.cancel()
        OrderSyncTaskService.deviceHeartbeatTracker.retainDevices(emptySet())
        replica.close()
        OrderSyncTaskService.releaseManagerLocked()
        ShopInfoManager.boundShopIdProvider = null
        forgetOpenedDatabase()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theMastersPresenceJobSendsAHeartbeatAndThePeersAckConfirmsTheLink() {
        // The job as the application launches it; it starts after the startup page's first frame,
        // which the activity tests of this process draw as well (the gate stays open once open).
        CoreFirstFrameGate.markFirstFrameRendered(true)
        loop.launch { OrderTerminalStateSweepRunScheduled2<Unit>(2, null, 3).invoke(this) }

        val heartbeat = heartbeats.poll(20, TimeUnit.SECONDS)

        assertNotNull(heartbeat)
        val body = JSONObject(heartbeat!!.body)
        assertEquals("MASTER-1", body.getString("sn"))
        assertEquals(true, body.getBoolean("isHost"))
        assertEquals(7L, body.getLong("shopId"))

        val ack = BusinessMessage(
            messageId = "ack-1",
            type = BusinessMessageType.DEVICE_HEARTBEAT_ACK,
            shopId = 7L,
            masterDataVersion = 0L,
            sourceSn = "REPLICA-1",
            sourceEndpoint = BusinessMessageEndpoint.POS,
            targetSns = setOf("MASTER-1"),
            businessKey = null,
            body = JSONObject().put("heartbeatId", body.getString("heartbeatId")).put("acknowledgedAtMillis", 1L).toString(),
            requireAck = false,
        )
        assertTrue(replica.sendPayload("MASTER-1", SyncPayload(SyncPayloadType.DATA, BusinessMessageCodec.encode(ack))))
        val deadline = System.currentTimeMillis() + 20_000L
        while (!OrderSyncTaskService.deviceHeartbeatTracker.isCommunicationConfirmed("REPLICA-1") &&
            System.currentTimeMillis() < deadline
        ) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50L)
        }
        assertTrue(OrderSyncTaskService.deviceHeartbeatTracker.isCommunicationConfirmed("REPLICA-1"))
    }
}
