/*
 * Runs a master and a replica sync manager over loopback in one JVM and checks that an audit
 * request sent by the master lands on the replica. The master listens with a listener that ignores
 * everything it receives. The replica listens with OrderSyncTaskListener and is published to
 * OrderSyncTaskService. The test encodes an ORDER_AUDIT_REQUEST business message and sends it as a
 * DATA payload. It then polls the replica's approval queue until the detail appears or 20 seconds
 * pass. Finally it reads the stored detail and snapshot rows. Shop binding, the database, the
 * service and the approval queue are all process-wide, so @Before sets each one up and @After
 * resets it.
 */
package com.selvero.xyxpos.sync.order

import android.app.Application
import android.os.Looper
import com.selvero.xyxpos.core.app.CorePageTransitionGate
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.OrderApprovalManager
import com.selvero.xyxpos.core.data.order.OrderApproveQueueManager
import com.selvero.xyxpos.core.data.order.OrderAuditPresentationSnapshot
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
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
import com.selvero.xyxpos.testing.LoopbackPeers
import com.selvero.xyxpos.testing.forgetOpenedDatabase
import com.selvero.xyxpos.testing.onBackgroundThread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The serving master's ORDER_AUDIT_REQUEST reaches a replica over loopback: the replica (published
 * in the sync service with its OrderSyncTaskListener) stores the detail and its request snapshot
 * and puts the detail in its approval queue.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OrderAuditRequestReceiveTest {

    /**
     * Supplies the UDP and TCP endpoints of both peers. Both managers, their requests and their
     * peer entries are built from this one instance, so each side addresses the other's ports.
     */
    private val lan = LoopbackPeers()
    private lateinit var master: MasterSlaveSyncManager

    /** The master side only sends here; what reaches it is dropped. */
    private class SendingListener(manager: MasterSlaveSyncManager) : MasterSlaveSyncListener(manager) {
        override fun onPeerDiscovered(peer: SyncPeer) = Unit
        override fun onPeerShopObserved(localShopId: Long, peer: SyncPeer) = Unit
        override fun schedulePeerCredentialRepair(context: DeviceControlRequestContext, peerSn: String) = Unit
        /**
         * Both lambdas are empty, so any message delivered to the master is accepted and nothing
         * else happens.
         */
        override fun prepareMessageDelivery(message: SyncMessage) = MessageDelivery({}) {}
    }

    @Before
    fun startBothPeers() {
        // An earlier test's page jump may leave the transition gate closed on Robolectric's paused
        // clock; business messages wait behind it.
        CorePageTransitionGate.activeTransitionId.set(0L)
        CorePageTransitionGate.blockedUntilUptimeMillis.set(0L)
        // Called here before init and again in @After, so each test starts from its own
        // CoreDatabaseManager.init.
        forgetOpenedDatabase()
        // Binds shop 7. The master state, the message's shopId and both DAO lookups use 7 as well,
        // so all of them must agree.
        ShopInfoManager.boundShopIdProvider = { 7L }
        onBackgroundThread { CoreDatabaseManager.init(RuntimeEnvironment.getApplication()) }
        // Captured after the shop is bound and the database is opened, then handed to
        // publishInitializedManager for the replica.
        val token = ShopDataScope.captureToken()

        // The master's request carries a SyncMasterState for shop 7 naming MASTER-1. It lists the
        // replica as a peer with the flag false.
        master = lan.manager(lan.udpMaster, lan.tcpMaster)
        master.autoInitialize(
            lan.request("MASTER-1", lan.tcpMaster, SyncMasterState(7L, "MASTER-1", 1_000L)),
            SendingListener(master),
            listOf(lan.peer("REPLICA-1", false, lan.tcpReplica)),
        )
        // The replica's request has no master state, and its one peer, MASTER-1, is flagged true.
        val replica = lan.manager(lan.udpReplica, lan.tcpReplica)
        replica.autoInitialize(
            lan.request("REPLICA-1", lan.tcpReplica, null),
            OrderSyncTaskListener(replica),
            listOf(lan.peer("MASTER-1", true, lan.tcpMaster)),
        )
        // Publishing registers the replica with OrderSyncTaskService. The test's first check,
        // isCurrentMasterDevice("MASTER-1"), reads its answer from that service.
        OrderSyncTaskService.publishInitializedManager(
            RuntimeEnvironment.getApplication(),
            replica,
            SyncLocalDeviceConfig("REPLICA-1", "REPLICA-1", SyncChannelType.LAN, SyncDeviceType.POS, lan.udpReplica, lan.tcpReplica),
            token,
        )
        // Probes run in both directions, after both sides are listening, so each side sees the
        // other before the payload is sent.
        replica.probeDevicePresence("MASTER-1")
        master.probeDevicePresence("REPLICA-1")
    }

    @After
    fun stopBothPeers() {
        // The approval queue is a shared object, so the detail must be removed here or it stays
        // for later tests.
        OrderApproveQueueManager.remove(DETAIL_ID)
        master.close()
        OrderSyncTaskService.releaseManagerLocked()
        ShopInfoManager.boundShopIdProvider = null
        forgetOpenedDatabase()
        // Runs whatever the shutdown steps posted to the main looper before the next test starts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun anAuditRequestFromTheMasterIsStoredAndQueuedOnTheReplica() {
        assertEquals(true, OrderSyncTaskService.isCurrentMasterDevice("MASTER-1"))
        // Detail 9001 for order 501 in shop 7. Its approve status "INIT" and source "KIOSK-9" are
        // what the assertions below expect back.
        val detail = OrderInfoDetailEntity(
            DETAIL_ID, 501L, "SELF", 2, "2026-01-05 10:00:00", "ADD", null, "INIT", null, null,
            7L, "guest", "2026-01-05 10:00:00", null, null, "KIOSK-9",
        )
        // The goods JSON names "Noodles" and carries the detail id, and the presentation snapshot
        // sets table "A1". The snapshot row checks both of these values.
        val body = OrderApprovalManager.encodeDetailToJson(
            detail,
            "[{\"goodsId\":11,\"name\":\"Noodles\",\"quantity\":2,\"detailId\":$DETAIL_ID}]",
            "[]",
            detail.createTime,
            1_767_607_200_000L,
            OrderAuditPresentationSnapshot("DINE_IN", "A1", null),
        )
        // The message is addressed only to REPLICA-1. Its id and business key are derived from
        // DETAIL_ID, for example "approval_9001".
        val message = BusinessMessage(
            messageId = "audit-request-$DETAIL_ID",
            type = BusinessMessageType.ORDER_AUDIT_REQUEST,
            shopId = 7L,
            masterDataVersion = 0L,
            sourceSn = "MASTER-1",
            sourceEndpoint = BusinessMessageEndpoint.POS,
            targetSns = setOf("REPLICA-1"),
            orderId = 501L,
            businessKey = "approval_$DETAIL_ID",
            body = body,
            requireAck = true,
        )
        // The business message is encoded and sent as a DATA payload. The assertion expects
        // sendPayload to report true.
        assertEquals(true, master.sendPayload("REPLICA-1", SyncPayload(SyncPayloadType.DATA, BusinessMessageCodec.encode(message))))

        // Each pass idles the main looper, because Robolectric's clock is paused and posted work
        // runs only then. It then sleeps 50 ms to let socket threads progress. The loop ends once
        // the queue holds the detail or after 20 seconds, about 400 passes.
        val deadline = System.currentTimeMillis() + 20_000L
        while (OrderApproveQueueManager.queue[DETAIL_ID] == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50L)
        }
        // The queue may still be empty after the deadline; assertNotNull then fails the test.
        val queued = OrderApproveQueueManager.queue[DETAIL_ID]
        assertNotNull(queued)
        assertEquals(501L, queued!!.orderId)
        assertEquals("KIOSK-9", queued.sourceSn)
        // Both rows are read in one background block and returned as a pair: first the detail,
        // then the snapshot found with getIncludingDeleted.
        val stored = onBackgroundThread {
            val database = CoreDatabaseManager.getDatabase()
            database.orderInfoDetailDao().getById(DETAIL_ID, 7L) to
                database.orderAuditRequestSnapshotDao().getIncludingDeleted(7L, DETAIL_ID)
        }
        assertEquals("INIT", stored.first?.approveStatus)
        assertEquals("A1", stored.second?.displayTableName)
        assertEquals(true, stored.second?.goodsItemsJson?.contains("Noodles"))
    }

    private companion object {
        /**
         * 9001 keys the message id, the business key, the queue entry and both DAO lookups.
         */
        const val DETAIL_ID = 9_001L
    }
}
