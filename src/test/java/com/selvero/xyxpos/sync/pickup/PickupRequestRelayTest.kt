/*
 * Exercises the pickup relay between two sync managers on loopback. Setup starts a master that is
 * published in OrderSyncTaskService and has its pickup request handler registered on the shared
 * business-message manager, then a replica whose listener stores each PICKUP_RESPONSE body in
 * `replies` under its request id. `relay` encodes a PICKUP_REQUEST, sends it on the replica's link
 * and polls until that id shows up or 20 seconds pass. The tests cover a read under the replica's
 * current fence, a read under a raised epoch, a screens update, a replicated PICKUP_FACT given
 * straight to the handler, and a call the master builds through PickupSync.execute. Teardown
 * clears the globals that setup installed, so the next test starts from fresh ones.
 */
package com.selvero.xyxpos.sync.pickup

import android.app.Application
import android.os.Looper
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.app.CorePageTransitionGate
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.pickup.PickupAction
import com.selvero.xyxpos.core.pickup.PickupCommand
import com.selvero.xyxpos.core.pickup.PickupFact
import com.selvero.xyxpos.core.pickup.PickupOrder
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.pickup.Preconditions
import com.selvero.xyxpos.sync.MasterSlaveSyncListener
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageCodec
import com.selvero.xyxpos.sync.message.BusinessMessageEndpoint
import com.selvero.xyxpos.sync.model.SyncChannelType
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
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
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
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

/** Registered once per business-message manager, as the application start does. */
private var pickupRequestHandlerRegistered = false

/**
 * A replica's PICKUP_REQUEST reaches the serving master over loopback: the master (published in
 * the sync service with its OrderSyncTaskListener, its pickup handler registered as the
 * application registers it) answers with a PICKUP_RESPONSE under its own leader fence.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PickupRequestRelayTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own set of free
     * loopback ports.
     */
    private val lan = LoopbackPeers()
    private lateinit var master: MasterSlaveSyncManager
    private lateinit var replica: MasterSlaveSyncManager
    /**
     * Written by the replica's delivery block and read by relay's polling loop, so it is a
     * concurrent map. A second reply with the same id replaces the first.
     */
    private val replies = ConcurrentHashMap<String, JSONObject>()

    /** The replica only keeps the PICKUP_RESPONSE bodies that reach it, by request id. */
    private inner class ReplyListener(manager: MasterSlaveSyncManager) : MasterSlaveSyncListener(manager) {
        // Discovery, shop observation and credential repair are ignored, because both sides are
        // seeded with each other's peer entry in autoInitialize.
        override fun onPeerDiscovered(peer: SyncPeer) = Unit
        override fun onPeerShopObserved(localShopId: Long, peer: SyncPeer) = Unit
        override fun schedulePeerCredentialRepair(context: DeviceControlRequestContext, peerSn: String) = Unit
        override fun prepareMessageDelivery(message: SyncMessage) = MessageDelivery({}) {
            // Only DATA payloads can carry a business message here; any other payload type is
            // dropped.
            if (message.payload.type == SyncPayloadType.DATA) {
                // Decodes for shop 7, the shop every message in this test uses. A body that does
                // not decode gives null, so the type check below fails and the message is skipped.
                val business = BusinessMessageCodec.decodeOrNull(7L, message.payload.body)
                if (business?.type == BusinessMessageType.PICKUP_RESPONSE) {
                    val body = JSON.parseObject(business.body)
                    // The key is the "id" that relay put into the request, which the master echoes
                    // back in its response.
                    replies[body.getString("id")] = body
                }
            }
        }
    }

    @Before
    fun startBothPeers() {
        // Both gate values are global, so they are reset to 0 in case an earlier test in the same
        // JVM left them set.
        CorePageTransitionGate.activeTransitionId.set(0L)
        CorePageTransitionGate.blockedUntilUptimeMillis.set(0L)
        forgetOpenedDatabase()
        // Binds shop 7 before the database starts and before the scope token is captured below.
        ShopInfoManager.boundShopIdProvider = { 7L }
        onBackgroundThread { CoreDatabaseManager.init(RuntimeEnvironment.getApplication()) }
        // The token is taken after the shop binding and the database init, and is passed when the
        // master is published.
        val token = ShopDataScope.captureToken()

        master = lan.manager(lan.udpMaster, lan.tcpMaster)
        // The persisted master state (shop 7, "MASTER-1", 1_000) matches the masterSinceMillis
        // that LoopbackPeers gives a host peer. The replica is seeded as a non-host.
        master.autoInitialize(
            lan.request("MASTER-1", lan.tcpMaster, SyncMasterState(7L, "MASTER-1", 1_000L)),
            OrderSyncTaskListener(master),
            listOf(lan.peer("REPLICA-1", false, lan.tcpReplica)),
        )
        // Publishes this master, so the OrderSyncTaskService.syncManager and
        // businessMessageManager that the next lines read refer to it.
        OrderSyncTaskService.publishInitializedManager(
            RuntimeEnvironment.getApplication(),
            master,
            SyncLocalDeviceConfig("MASTER-1", "MASTER-1", SyncChannelType.LAN, SyncDeviceType.POS, lan.udpMaster, lan.tcpMaster),
            token,
        )
        // As PosApplicationLambda0 (id 15) installs the pickup side of the shared message manager.
        PickupSync.managerProvider = { OrderSyncTaskService.syncManager }
        PickupSync.messages = OrderSyncTaskService.businessMessageManager
        PickupSync.appContext = RuntimeEnvironment.getApplication()
        // The flag is top-level, so it outlives this test instance. Later tests in the same run
        // skip registration.
        if (!pickupRequestHandlerRegistered) {
            pickupRequestHandlerRegistered = true
            OrderSyncTaskService.businessMessageManager.registerHandler(
                BusinessMessageType.PICKUP_REQUEST,
                PickupSyncHandler.PICKUP_RESPONSE,
            )
        }
        replica = lan.manager(lan.udpReplica, lan.tcpReplica)
        // The replica has no persisted master state (null) and is seeded with MASTER-1 as its host
        // peer, which is what its display fence later names.
        replica.autoInitialize(
            lan.request("REPLICA-1", lan.tcpReplica, null),
            ReplyListener(replica),
            listOf(lan.peer("MASTER-1", true, lan.tcpMaster)),
        )
        // Each side probes the other before any test sends, so each already has the other as a
        // present peer.
        replica.probeDevicePresence("MASTER-1")
        master.probeDevicePresence("REPLICA-1")
    }

    @After
    fun stopBothPeers() {
        // The provider is switched to null before the master is released, so PickupSync stops
        // handing out the manager that is being shut down.
        PickupSync.managerProvider = { null }
        replica.close()
        // The replica is closed first, then the published master is released through the service.
        OrderSyncTaskService.releaseManagerLocked()
        ShopInfoManager.boundShopIdProvider = null
        forgetOpenedDatabase()
        // Drains main-looper callbacks posted during shutdown, so they don't run during the next
        // test.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Sends the replica's pickup request, as PickupSync.requestHost builds it, and waits for the reply. */
    private fun relay(id: String, fence: SyncLeaderFenceToken, operation: String = "read", screens: String? = null): JSONObject? {
        // Mirrors the request body: id, operation, fence and screens. For a plain read, screens
        // stays null.
        val body = JSONObject().apply {
            put("id", id)
            put("operation", operation)
            put("fence", fence)
            put("screens", screens)
        }.toJSONString()
        // targetSns addresses only MASTER-1. The messageId is derived from the request id, so each
        // test's request has a distinct one.
        val message = BusinessMessage(
            messageId = "pickup-$id",
            type = BusinessMessageType.PICKUP_REQUEST,
            shopId = 7L,
            masterDataVersion = 0L,
            sourceSn = "REPLICA-1",
            sourceEndpoint = BusinessMessageEndpoint.POS,
            targetSns = setOf("MASTER-1"),
            businessKey = null,
            body = body,
            requireAck = false,
        )
        // A refused send fails at once instead of waiting out the deadline.
        assertEquals(true, replica.sendPayload("MASTER-1", SyncPayload(SyncPayloadType.DATA, BusinessMessageCodec.encode(message))))
        // The loop polls every 50 ms for up to 20 s, which is about 400 rounds. Each round idles
        // the main looper so callbacks posted there can run.
        val deadline = System.currentTimeMillis() + 20_000L
        while (replies[id] == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50L)
        }
        // Returns null on timeout, and every caller asserts that the result is not null.
        return replies[id]
    }

    @Test
    fun theMasterAnswersARelayedPickupReadUnderItsFence() {
        // The fence has to exist and name MASTER-1 before any request is sent. Otherwise the
        // checks below would not be testing the master under its own fence.
        val fence = replica.currentDisplaySourceFenceToken()
        assertNotNull(fence)
        assertEquals("MASTER-1", fence!!.leaderSn)

        val reply = relay("read-1", fence)

        assertNotNull(reply)
        assertEquals(null, reply!!.getString("error"))
        // The reply carries a fence, and PickupSync.fence reads it back. It has to equal the fence
        // the request carried.
        assertEquals(fence, PickupSync.fence(reply))
        // The snapshot travels as a JSON string inside the reply, so it is parsed a second time to
        // read shopId 7.
        assertEquals(7L, JSON.parseObject(reply.getString("snapshot")).getLongValue("shopId"))
    }

    @Test
    fun aRequestUnderAnotherFenceIsAnsweredWithTheMasterChangedError() {
        val fence = requireNotNull(replica.currentDisplaySourceFenceToken())

        // Raising the epoch by one gives a fence the master does not hold, for example epoch 5
        // becomes 6. The master answers with an error rather than a snapshot.
        val reply = relay("read-2", fence.copy(epoch = fence.epoch + 1))

        assertNotNull(reply)
        assertEquals(true, reply!!.getString("error").contains("PICKUP_MASTER_CHANGED"))
    }

    @Test
    fun aPosSavesAnAdDisplaysPickupScreenAndTheMastersSnapshotShowsIt() {
        // An ad display the master knows.
        master.knownPeers = master.knownPeers + ("AD-1" to lan.peer("AD-1", false, lan.tcpReplica, SyncDeviceType.AD_DISPLAY))
        val fence = requireNotNull(replica.currentDisplaySourceFenceToken())

        // A "screens" operation carries a JSON list with one config: AD-1 with enabled and voice
        // both true.
        val reply = relay("screens-1", fence, "screens", JSON.toJSONString(listOf(PickupScreenConfig("AD-1", enabled = true, voice = true))))

        assertEquals(null, reply!!.getString("error"))
        // The first entry of the snapshot's screens array has to be AD-1, which shows the master
        // stored the list it received.
        val screen = JSON.parseObject(reply.getString("snapshot")).getJSONArray("screens").getJSONObject(0)
        assertEquals("AD-1", screen.getString("sn"))
        assertEquals(true, screen.getBooleanValue("enabled"))
    }

    @Test
    fun theReplicaStoresAPickupFactItsMasterReplicates() {
        // A replicated fact carries the role-coordinator token, not the display-source fence used
        // by the relay tests.
        val fence = requireNotNull(replica.currentRoleCoordinatorToken())
        // The body PickupSync.persist gives the master's PICKUP_FACT.
        val fact = PickupFact(7L, 42L, version = 3L, callCount = 1, commandId = "call-42", lastAction = PickupAction.CALL)
        val body = JSONObject().apply {
            put("fence", fence)
            put("sequence", 1L)
            // The key is built from shop 7 and order 42, matching PickupFact(7L, 42L). It is also
            // the key that is read back after the handler runs.
            put("key", "pickup_fact:7:42")
            put("value", JSON.toJSONString(fact))
        }.toJSONString()
        // The message comes from MASTER-1 to REPLICA-1 with requireAck set, like a fact the master
        // replicates.
        val message = BusinessMessage("fact-42", BusinessMessageType.PICKUP_FACT, 7L, 0L, "MASTER-1",
            BusinessMessageEndpoint.POS, targetSns = setOf("REPLICA-1"), businessKey = null, body = body, requireAck = true)
        // As the replica's business-message manager hands it on.
        message.receivedSyncManager = replica
        // Both peers share one JVM and one database, so the scope token and database given to the
        // handler are the test's single ones.
        message.receivedShopScopeToken = ShopDataScope.captureToken()
        message.receivedDatabase = CoreDatabaseManager.database
        message.receivedFromSn = "MASTER-1"

        // The handler runs inside runBlocking on a background thread, so its write is done by the
        // time the read below starts.
        onBackgroundThread { runBlocking { PickupSyncHandler.SYNC_FACT.handle(message) } }

        val stored = onBackgroundThread { CoreDatabaseManager.database.coreKeyValueDao().getByKey("pickup_fact:7:42") }
        // The stored value is the fact's JSON, so version 3 shows the replicated fact was stored
        // as sent.
        assertEquals(3L, JSON.parseObject(requireNotNull(stored).value).getLongValue("version"))
    }

    @Test
    fun theMastersCallOfAnOrderWithoutTakeNumberNamesItsTable() {
        // The origin ties the call to the master: its manager, the shop scope, the database and
        // the master's own leader fence.
        val origin = PickupSync.Origin(master, ShopDataScope.captureToken(), CoreDatabaseManager.database, master.currentLocalLeaderFenceToken())
        // The second constructor argument is empty, "A1" and "SN-42" are the last two arguments,
        // and the fact is a bare PickupFact(7L, 42L).
        val order = PickupOrder(42L, "", "TABLE_ORDER", 0L, true, 0L, emptyList(), PickupFact(7L, 42L), 0, false, 0L, true, "", null, 0, "A1", "SN-42")

        // `execute` returns a nullable call, which requireNotNull below checks.
        val call = onBackgroundThread { PickupSync.execute(origin, PickupCommand("call-42", 42L, PickupAction.CALL, "", "", "MASTER-1"), order) }

        // The call the ad displays speak: take number, else table name, else order serial.
        assertEquals("A1", Preconditions.getDisplayNumber(requireNotNull(call)))
        // Even when the spoken number falls back to "A1", the call keeps the order serial "SN-42".
        assertEquals("SN-42", call.orderSn)
    }
}
