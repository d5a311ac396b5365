/*
 * Runs the order sync service's own master against a dining-queue terminal on loopback and checks
 * two outbound paths. The first is the presence job's device heartbeat, confirmed by the
 * terminal's ack. The second is a dining-queue change sent through the outbox and marked
 * acknowledged by the terminal's ack. The terminal's listener decodes each DATA payload for shop 7
 * into received. next waits on that queue for one type, answer sends the terminal's reply back
 * through its own manager, and within polls a condition while draining the main looper. Teardown
 * resets the static hooks of the device directory, master connection, update and download sources,
 * and the service, so nothing set during a test outlives it.
 */
package com.selvero.xyxpos.sync

import com.selvero.xyxpos.core.download.RxJavaPlugins as DownloadMasterSource
import com.selvero.xyxpos.core.update.CoreAppUpdateManager
import android.app.Application
import android.os.Looper
import com.selvero.xyxpos.core.base.BaseActivityLambda9
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.diningqueue.DiningQueueChange
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.app.CoreFirstFrameGate
import com.selvero.xyxpos.core.data.order.OrderTerminalStateSweepRunScheduled2
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.device.CoreDeviceDirectory
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeInfo
import com.selvero.xyxpos.core.device.CoreMasterConnection
import com.selvero.xyxpos.ordersystem.device.ConnectionPool
import com.selvero.xyxpos.ordersystem.device.DeviceDirectoryRepository
import com.selvero.xyxpos.ordersystem.device.DeviceMasterSwitchCoordinator
import com.selvero.xyxpos.ordersystem.device.create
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
import org.junit.Assert.assertFalse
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
 * The serving master (published in the sync service with its OrderSyncTaskListener) and a
 * dining-queue terminal on loopback: what the master sends its business peer, and the peer's
 * answers.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MasterToPeerLoopbackTest {

    private val lan = LoopbackPeers()
    /**
     * The terminal's manager, kept so it can send answers and be closed in teardown.
     */
    private lateinit var replica: MasterSlaveSyncManager
    /**
     * Filled from the terminal's delivery path and drained by next. It is unbounded and holds
     * every decoded message of any type.
     */
    private val received = LinkedBlockingQueue<BusinessMessage>()
    /**
     * Runs the presence job on IO. It is cancelled first in teardown, so the job stops before the
     * managers are released.
     */
    private val loop = CoroutineScope(Job() + Dispatchers.IO)

    /** The terminal only keeps the business messages that reach it. */
    private inner class PeerListener(manager: MasterSlaveSyncManager) : MasterSlaveSyncListener(manager) {
        override fun onPeerDiscovered(peer: SyncPeer) = Unit
        override fun onPeerShopObserved(localShopId: Long, peer: SyncPeer) = Unit
        override fun schedulePeerCredentialRepair(context: DeviceControlRequestContext, peerSn: String) = Unit
        override fun prepareMessageDelivery(message: SyncMessage) = MessageDelivery({}) {
            // Only DATA payloads carry business messages. A body that does not decode for shop 7
            // yields null and is dropped.
            if (message.payload.type == SyncPayloadType.DATA) {
                BusinessMessageCodec.decodeOrNull(7L, message.payload.body)?.let(received::add)
            }
        }
    }

    @Before
    fun startBothPeers() {
        forgetOpenedDatabase()
        ShopInfoManager.boundShopIdProvider = { 7L }
        onBackgroundThread { CoreDatabaseManager.init(RuntimeEnvironment.getApplication()) }
        // The master is not kept in a field. After publishing, it is reached and released through
        // OrderSyncTaskService.
        val master = lan.manager(lan.udpMaster, lan.tcpMaster)
        master.autoInitialize(
            lan.request("MASTER-1", lan.tcpMaster, SyncMasterState(7L, "MASTER-1", 1_000L)),
            OrderSyncTaskListener(master),
            listOf(lan.peer("REPLICA-1", false, lan.tcpReplica, SyncDeviceType.DINING_QUEUE)),
        )
        // Published as a POS, so the service's business-message manager and heartbeat tracker used
        // by the tests act for MASTER-1.
        OrderSyncTaskService.publishInitializedManager(
            RuntimeEnvironment.getApplication(),
            master,
            SyncLocalDeviceConfig("MASTER-1", "MASTER-1", SyncChannelType.LAN, SyncDeviceType.POS, lan.udpMaster, lan.tcpMaster),
            ShopDataScope.captureToken(),
        )
        replica = lan.manager(lan.udpReplica, lan.tcpReplica)
        replica.autoInitialize(
            lan.request("REPLICA-1", lan.tcpReplica, null, SyncDeviceType.DINING_QUEUE),
            PeerListener(replica),
            listOf(lan.peer("MASTER-1", true, lan.tcpMaster)),
        )
        // Each side probes the other only after both managers and listeners exist.
        replica.probeDevicePresence("MASTER-1")
        master.probeDevicePresence("REPLICA-1")
    }

    @After
    fun stopBothPeers() {
        loop.cancel()
        // Each hook is set back to null so that nothing a test installed reaches later tests.
        CoreDeviceDirectory.loader = null
        CoreDeviceDirectory.heartbeatRevision = null
        CoreDeviceDirectory.onMasterHeartbeat = null
        CoreDeviceDirectory.discoveryAddresses = null
        CoreMasterConnection.openDeviceList = null
        CoreAppUpdateManager.sourceProvider = null
        CoreAppUpdateManager.sourceIdentityProvider = null
        DownloadMasterSource.open = null
        DownloadMasterSource.isBoundSlave = null
        OrderSyncTaskService.deviceControlRequestHandler = null
        // Replaces the directory publication from the heartbeat test with one that holds no
        // directory.
        DeviceDirectoryRepository.publication = ConnectionPool(null, 7)
        // Forgets every tracked device, including REPLICA-1 once the heartbeat ack has confirmed
        // it.
        OrderSyncTaskService.deviceHeartbeatTracker.retainDevices(emptySet())
        // Only the terminal is closed here. The master is released with the service that holds it.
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
        // The host's published device directory (device control as the start initializes it).
        DeviceMasterSwitchCoordinator.initialize(RuntimeEnvironment.getApplication())
        // The leader's fence supplies the epoch for the published directory. The !! fails the test
        // if no leader exists after initialization.
        val fence = OrderSyncTaskService.deviceDirectoryLeader()!!
        // A shop-7 directory that lists only the master itself, at the loopback address.
        val directory = create(7L, fence.epoch, "MASTER-1",
            listOf(CoreDeviceRuntimeInfo("MASTER-1", 1L, "MASTER-1", "POS", "127.0.0.1", true, true, true)))
        DeviceDirectoryRepository.publication = ConnectionPool(directory, 7)
        // Runs on loop until teardown cancels it. The test only waits for its first heartbeat.
        loop.launch { OrderTerminalStateSweepRunScheduled2<Unit>(2, null, 3).invoke(this) }

        // Waits up to 20 s and discards messages of any other type.
        val heartbeat = next(BusinessMessageType.DEVICE_HEARTBEAT)

        assertNotNull(heartbeat)
        val body = JSONObject(heartbeat!!.body)
        assertEquals("MASTER-1", body.getString("sn"))
        assertEquals(true, body.getBoolean("isHost"))
        assertEquals(7L, body.getLong("shopId"))
        // The heartbeat must carry the revision of the directory published above.
        assertEquals(directory.revision, body.getString("deviceDirectoryRevision"))

        // The ack echoes the heartbeat's own id and carries no business key.
        answer(BusinessMessageType.DEVICE_HEARTBEAT_ACK, null,
            JSONObject().put("heartbeatId", body.getString("heartbeatId")).put("acknowledgedAtMillis", 1L))
        // Confirmation is recorded asynchronously, so the test polls for it.
        assertTrue(within { OrderSyncTaskService.deviceHeartbeatTracker.isCommunicationConfirmed("REPLICA-1") })
    }

    @Test
    fun aQueueChangeGoesOutThroughTheOutboxAndTheTerminalsAckSettlesIt() {
        val database = onBackgroundThread { CoreDatabaseManager.getDatabase() }
        val token = ShopDataScope.captureToken()
        val manager = OrderSyncTaskService.businessMessageManager
        // The queue's write hook as the application installs it (BaseActivityLambda9 id 15), in the
        // write's transaction; the outbox replay round then sends it.
        onBackgroundThread {
            // The hook is run inside a transaction because it is meant to run in the queue write's
            // own transaction.
            database.runInTransaction(Runnable {
                BaseActivityLambda9(manager, 15).invoke(
                    database, token, DiningQueueChange(emptyList(), null, listOf(CoreKeyValueEntity("dining_queue:7:accepting", "true"))),
                )
            })
        }
        Thread.sleep(5L)
        // Runs one replay round directly instead of waiting for a scheduled one.
        onBackgroundThread { manager.replayPendingMessagesWithResult() }

        val change = next(BusinessMessageType.DINING_QUEUE_CHANGED)

        assertNotNull(change)
        // The first change in this test's fresh database is expected at sequence 1.
        assertEquals(1L, JSONObject(change!!.body).getLong("sequence"))
        // Before the ack, the outbox row exists but is not acknowledged. The !! fails the test if
        // the change was never recorded.
        assertFalse(onBackgroundThread { database.syncLedgerDao().getOutbox(change.messageId)!!.peerAcknowledged })
        // The ack's business key is the acknowledged message id, and its body repeats that id.
        answer(BusinessMessageType.BUSINESS_MESSAGE_ACK, change.messageId, JSONObject().put("messageId", change.messageId))
        assertTrue(within { onBackgroundThread { database.syncLedgerDao().getOutbox(change.messageId)!!.peerAcknowledged } })
    }

    /**
     * Polls in 100 ms steps for up to 20 s and returns null on timeout. Messages of other types
     * are taken off the queue and lost, so a later call cannot see them.
     */
    private fun next(type: BusinessMessageType): BusinessMessage? {
        val deadline = System.currentTimeMillis() + 20_000L
        while (System.currentTimeMillis() < deadline) {
            val message = received.poll(100, TimeUnit.MILLISECONDS) ?: continue
            if (message.type == type) return message
        }
        return null
    }

    /** The terminal's answer to the master, as its business-message manager addresses it. */
    private fun answer(type: BusinessMessageType, businessKey: String?, body: JSONObject) {
        // Each answer gets a random UUID id, and requireAck is false, so the master is not asked
        // to acknowledge the ack.
        val message = BusinessMessage(
            messageId = java.util.UUID.randomUUID().toString(),
            type = type,
            shopId = 7L,
            masterDataVersion = 0L,
            sourceSn = "REPLICA-1",
            sourceEndpoint = BusinessMessageEndpoint.DINING_QUEUE,
            targetSns = setOf("MASTER-1"),
            businessKey = businessKey,
            body = body.toString(),
            requireAck = false,
        )
        // Fails the test at once if the terminal's manager does not accept the payload for
        // MASTER-1.
        assertTrue(replica.sendPayload("MASTER-1", SyncPayload(SyncPayloadType.DATA, BusinessMessageCodec.encode(message))))
    }

    /**
     * Checks the condition, idling the main looper and sleeping 50 ms between tries, for up to 20
     * s. It then returns the condition's final value, so a condition that is true at the deadline
     * still passes.
     */
    private fun within(condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + 20_000L
        while (!condition() && System.currentTimeMillis() < deadline) {
            // Robolectric runs main-looper tasks only when the test idles it, so work posted there
            // would otherwise never run.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50L)
        }
        return condition()
    }
}
