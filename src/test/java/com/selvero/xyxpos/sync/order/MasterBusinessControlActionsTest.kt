/*
 * Tests the control paths from a replica to its master with two loopback managers. The master runs
 * the real OrderSyncTaskListener and is published in OrderSyncTaskService, so
 * OrderSyncTaskService.syncManager is the master, while the replica runs a small listener that
 * keeps inventory results and feeds other payloads to LanControlRequests. Setup wires the static
 * hooks that the master's handlers read before the database and managers start, and teardown
 * clears each of them. The tests cover business time, shift cash, order recovery, a committed
 * master switch, ping confirmation, update gating and inventory configuration.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.download.RxJavaPlugins as DownloadMasterSource
import android.app.Application
import com.selvero.xyxpos.core.app.CorePageTransitionGate
import com.selvero.xyxpos.core.data.goods.GoodsInventorySetRequest
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthorityRegistry
import com.selvero.xyxpos.core.data.goods.GoodsInventoryTargetType
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageCodec
import com.selvero.xyxpos.sync.message.BusinessMessageEndpoint
import com.selvero.xyxpos.sync.model.SyncPayload
import com.selvero.xyxpos.sync.model.SyncPayloadType
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.selvero.xyxpos.core.data.businesstime.ShopBusinessTimeRepository
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.handover.ShiftBusinessCommands
import com.selvero.xyxpos.core.data.handover.ShiftBusinessReply
import com.selvero.xyxpos.core.data.handover.ShiftCashStore
import com.selvero.xyxpos.core.data.order.HandlerCompat
import com.selvero.xyxpos.core.data.order.MasterBusinessHandoff
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.staff.PosShiftSession
import com.selvero.xyxpos.core.data.staff.PosShiftSessionSnapshot
import com.selvero.xyxpos.core.device.CoreDeviceDirectory
import com.selvero.xyxpos.core.device.CoreMasterConnection
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.core.update.CoreAppUpdateManager
import com.selvero.xyxpos.core.update.appUpdateScope
import com.selvero.xyxpos.ordersystem.device.DeviceMasterSwitchCoordinator
import com.selvero.xyxpos.ordersystem.device.`DeviceMasterSwitchCoordinator$initialize$5`
import com.selvero.xyxpos.ordersystem.device.commitMasterSwitch
import com.selvero.xyxpos.ordersystem.device.decode
import com.selvero.xyxpos.ordersystem.device.planMasterSwitch
import com.selvero.xyxpos.sync.MasterSlaveSyncListener
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.core.LanControlRequests
import com.selvero.xyxpos.sync.model.SyncChannelType
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import com.selvero.xyxpos.sync.model.MasterSwitchConfirmation
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.model.SyncMasterState
import com.selvero.xyxpos.sync.model.SyncMessage
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.testing.LoopbackPeers
import com.selvero.xyxpos.testing.forgetOpenedDatabase
import com.selvero.xyxpos.testing.onBackgroundThread
import java.math.BigDecimal
import kotlin.coroutines.Continuation
import kotlin.coroutines.startCoroutine
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * A replica's relayed shop business command (pos_control_v1 BUSINESS_TIME) is answered by the
 * serving master: two managers of this code on loopback, the master published in the sync service
 * with its own OrderSyncTaskListener.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MasterBusinessControlActionsTest {

    private val lan = LoopbackPeers()
    private lateinit var replica: MasterSlaveSyncManager
    /**
     * The replica's listener fills this with INVENTORY_CONFIGURE_RESULT bodies, and the inventory
     * test drains it by polling with a timeout.
     */
    private val inventoryResults = LinkedBlockingQueue<String>()
    /**
     * Captured right after the master starts, so the inventory test can put the master's
     * registration back after the replica's start has replaced it.
     */
    private lateinit var masterInventoryAuthority: GoodsInventoryWriteAuthorityRegistry.Registration

    /**
     * The requesting side (not published in the service, so not its OrderSyncTaskListener) only
     * takes the replies to its own requests, handed to LanControlRequests as that listener does.
     */
    private inner class ReplyListener(private val manager: MasterSlaveSyncManager) : MasterSlaveSyncListener(manager) {
        /**
         * Parent job of the coroutines started for each non-DATA message. Nothing waits on them.
         */
        private val runtime = Job()
        override fun onPeerDiscovered(peer: SyncPeer) = Unit
        override fun onPeerShopObserved(localShopId: Long, peer: SyncPeer) = Unit
        override fun schedulePeerCredentialRepair(context: DeviceControlRequestContext, peerSn: String) = Unit
        override fun prepareMessageDelivery(message: SyncMessage) = MessageDelivery({}) {
            // The master's inventory configuration results are only kept.
            if (message.payload.type == SyncPayloadType.DATA) {
                // Only results that decode for shop 7 with that type are queued, and every DATA
                // payload returns here, so none reaches LanControlRequests.
                BusinessMessageCodec.decodeOrNull(7L, message.payload.body)
                    ?.takeIf { it.type == BusinessMessageType.INVENTORY_CONFIGURE_RESULT }?.let { inventoryResults.add(it.body) }
                return@MessageDelivery
            }
            // Every other payload goes to LanControlRequests.receive, whose request handler always
            // errors, so the replica serves nothing and only completes replies to its own
            // requests.
            suspend {
                LanControlRequests.receive(manager, message, { _, _, _ -> error("REPLICA_SERVES_NOTHING") }, {})
            }.startCoroutine(Continuation(runtime) {})
        }
    }

    @Before
    fun startBothPeers() {
        forgetOpenedDatabase()
        ShopInfoManager.boundShopIdProvider = { 7L }
        // Lets order mutations ask the service which device holds authority. Teardown sets it back
        // to null.
        OrderSyncBridge.orderMutationAuthorityProvider = OrderSyncTaskService::resolveOrderMutationAuthority
        // As PosApplicationLambda0 wires the shift commands.
        @Suppress("UNCHECKED_CAST")
        HandlerCompat.currentTerm = OrderSyncCodecLambda0(12) as (ShopDataScopeToken) -> String?
        ShiftBusinessCommands.captureExecutionOrigin = CaptureBusinessExecutionOrigin
        onBackgroundThread { CoreDatabaseManager.init(RuntimeEnvironment.getApplication()) }
        // Taken after the shop provider and the database are set, and used to publish the master.
        val token = ShopDataScope.captureToken()

        val master = lan.manager(lan.udpMaster, lan.tcpMaster)
        // The master state names MASTER-1 for shop 7, and REPLICA-1 is its only known peer.
        master.autoInitialize(
            lan.request("MASTER-1", lan.tcpMaster, SyncMasterState(7L, "MASTER-1", 1_000L)),
            OrderSyncTaskListener(master),
            listOf(lan.peer("REPLICA-1", false, lan.tcpReplica)),
        )
        masterInventoryAuthority = GoodsInventoryWriteAuthorityRegistry.registration
        OrderSyncTaskService.publishInitializedManager(
            RuntimeEnvironment.getApplication(),
            master,
            SyncLocalDeviceConfig("MASTER-1", "MASTER-1", SyncChannelType.LAN, SyncDeviceType.POS, lan.udpMaster, lan.tcpMaster),
            token,
        )
        replica = lan.manager(lan.udpReplica, lan.tcpReplica)
        // The replica starts without a master state and knows MASTER-1 only as a peer entry.
        replica.autoInitialize(
            lan.request("REPLICA-1", lan.tcpReplica, null),
            ReplyListener(replica),
            listOf(lan.peer("MASTER-1", true, lan.tcpMaster)),
        )
        // The replica's presence probe makes it known to the master, which answers to it.
        replica.probeDevicePresence("MASTER-1")
    }

    @After
    fun stopBothPeers() {
        // Closes the replica directly and releases the published master through the service, then
        // clears every hook set in setup so later tests start without them.
        replica.close()
        OrderSyncTaskService.releaseManagerLocked()
        OrderSyncBridge.orderMutationAuthorityProvider = null
        HandlerCompat.currentTerm = null
        ShiftBusinessCommands.captureExecutionOrigin = null
        ShopInfoManager.boundShopIdProvider = null
        forgetOpenedDatabase()
    }

    @Test
    fun theMasterAnswersARelayedBusinessTimeReadFromItsOwnStore() {
        // A cached business-time response for shop 7. The reply must return this exact text.
        val raw = "{\"code\":0,\"ok\":true,\"data\":{\"deptId\":7,\"originTime\":\"00:00:00\",\"detailList\":[]}}"
        onBackgroundThread {
            CoreDatabaseManager.getDatabase().coreKeyValueDao()
                .put(CoreKeyValueEntity(ShopBusinessTimeRepository.cacheKeyForShop(7L), raw))
        }
        // Confirms the replica already follows MASTER-1 before it relays anything.
        assertEquals("MASTER-1", replica.currentRoleCoordinatorToken()?.leaderSn)

        val reply = runBlocking {
            LanControlRequests.request(replica, "MASTER-1", "BUSINESS_TIME", JSONObject().put("operation", "CURRENT"), {}, 8_000L)
        }

        assertEquals(7L, reply.getLong("shopId"))
        assertEquals(raw, reply.getString("raw"))
    }

    @Test
    fun aCommandTheMasterRefusesComesBackAsTheRequestersError() {
        // The master rejects the unknown operation NOPE, and its error code comes back as the
        // message of the requester's IllegalStateException.
        val failure = assertThrows(IllegalStateException::class.java) {
            runBlocking {
                LanControlRequests.request(replica, "MASTER-1", "BUSINESS_TIME", JSONObject().put("operation", "NOPE"), {}, 8_000L)
            }
        }
        assertEquals("BUSINESS_TIME_OPERATION_INVALID", failure.message)
    }

    @Test
    fun aRelayedShiftCashReserveComesBackVersionedAndTheReplicaAppliesIt() {
        val token = ShopDataScope.captureToken()
        onBackgroundThread {
            // Seeds shift S-1 for staff 3 in shop 7, the same shift and staff the command names.
            PosShiftSession.saveShiftRecords(
                CoreDatabaseManager.getDatabase().coreKeyValueDao(),
                arrayListOf(PosShiftSessionSnapshot(7L, "S-1", 3L, "Ann", "cashier", 1_000L, 0L, false, "MASTER-1", null, null, null, null)),
                7L,
            )
        }
        // The amount is sent as the string 25.50, not as a number.
        val request = JSONObject().put("operation", "CASH_RESERVE").put("shiftId", "S-1").put("staffId", 3L)
            .put("amount", "25.50").put("commandId", "cmd-1")

        val reply = runBlocking {
            LanControlRequests.request(replica, "MASTER-1", "SHIFT_BUSINESS", request, {}, 8_000L)
        }

        // The shift comes back as JSON text inside the reply. Its version term must be the
        // master's current lease id, and this single command gives sequence 1.
        val version = org.json.JSONObject(reply.getString("shift")).getJSONObject("snapshotVersion")
        assertEquals(OrderSyncTaskService.syncManager?.currentRoleCoordinatorToken()?.leaseId, version.getString("term"))
        assertEquals(1L, version.getLong("sequence"))
        // The reader a replica runs on the reply refuses a shift without its snapshot version.
        val applied = runBlocking {
            // applyConfirmedReply is the reader on the replica side. It returns the applied shift,
            // and its version is then expected under a key built from shop 7 and S-1.
            ShiftBusinessCommands.applyConfirmedReply(ShiftBusinessReply(reply, false) {}, token, "S-1", 3L)
        }
        assertEquals("S-1", applied.shiftId)
        assertNotNull(onBackgroundThread { CoreDatabaseManager.getDatabase().coreKeyValueDao().getByKey("pos.shift.cloud_version.7.S-1") })
        // BigDecimal equality counts scale, so 25.50 must come back with two decimals, and 25.5
        // would fail.
        assertEquals(BigDecimal("25.50"), onBackgroundThread { ShiftCashStore.loadCashReserve("S-1") })
    }

    @Test
    fun aReplicasOrderSnapshotPullForAnOrderTheMasterLacksComesBackNotFound() {
        // Order 42 was never stored, so the master answers with found false and the same orderId
        // instead of an error.
        val request = JSONObject().put("shopId", 7L).put("orderId", 42L).put("source", "ORDER_RECOVERY")

        val reply = runBlocking {
            LanControlRequests.request(replica, "MASTER-1", ORDER_RECOVERY_SNAPSHOT, request, {}, 8_000L)
        }

        assertEquals(42L, reply.getLong("orderId"))
        assertFalse(reply.getBoolean("found"))
    }

    @Test
    fun theOldMastersCommittedSwitchNoticeMakesTheReplicaTheLeader() {
        // The old master's commit step, as COMMIT_MASTER runs it once the handoff is proven; its
        // background notice (switch_master_v3) tells the replica that it now leads.
        val master = requireNotNull(OrderSyncTaskService.syncManager)
        // Makes sure the master has seen the replica before planning a switch to it.
        master.probeDevicePresence("REPLICA-1")
        val request = OrderSyncTaskService.captureDeviceControlRequest(ShopDataScope.captureToken())
        // The plan is the fence token that the commit must return unchanged and that the replica
        // must end up holding.
        val planned = OrderSyncTaskService.planMasterSwitch(request, "REPLICA-1")

        val committed = runBlocking { OrderSyncTaskService.commitMasterSwitch("REPLICA-1", request, planned) }

        assertEquals(planned, committed)
        // The notice arrives in the background, so the test polls every 50 ms for up to 20 s until
        // the replica holds the committed fence.
        val deadline = System.currentTimeMillis() + 20_000L
        while (replica.currentRoleCoordinatorToken() != committed && System.currentTimeMillis() < deadline) Thread.sleep(50L)
        assertEquals(committed, replica.currentRoleCoordinatorToken())
        // Holding the fence also makes the replica's local profile the host.
        assertEquals(true, replica.requireConfig().localProfile.isHost)
    }

    @Test
    fun aPingIsAnsweredWithTheMasterThePeerAcknowledges() {
        // As the application's device-control start step installs the handler.
        DeviceMasterSwitchCoordinator.context = RuntimeEnvironment.getApplication()
        // The finally block clears this handler so that no other test inherits it.
        OrderSyncTaskService.deviceControlRequestHandler = `DeviceMasterSwitchCoordinator$initialize$5`(5, null)
        try {
            val reply = runBlocking { LanControlRequests.request(replica, "MASTER-1", "PING", JSONObject(), {}, 8_000L) }

            // What a switch's member confirmation expects: this member and the fence it follows.
            val fence = requireNotNull(OrderSyncTaskService.syncManager?.currentRoleCoordinatorToken())
            assertEquals("MASTER-1", fence.leaderSn)
            // Decoding the reply for shop 7 must give exactly the master's fence and its own SN.
            assertEquals(MasterSwitchConfirmation(fence, "MASTER-1"), MasterSwitchConfirmation.decode(reply, 7L))
        } finally {
            OrderSyncTaskService.deviceControlRequestHandler = null
        }
    }

    @Test
    fun aFinishedBusinessNetworkRequestNoLongerHoldsBackAnUpdate() = runBlocking {
        // The count is read before and after a tracked request that finishes at once, and equal
        // values show that finishing gives back what tracking took.
        val before = CoreAppUpdateBusinessWork.activeCount.value
        MasterBusinessHandoff.execution.trackNetworkRequest {}.finish()
        assertEquals(before, CoreAppUpdateBusinessWork.activeCount.value)
    }

    @Test
    fun theDeviceStartStepGivesTheUpdateEngineASourceUnderTheMastersFence() {
        // The published master's role, as the sync service hands it to the bridge.
        OrderSyncBridge.notifyLocalRoleChanged(true, true, null, "1.0", null, true, false)
        // Saved so the finally block can restore the reservation flag that the test changes.
        val reservedBefore = MasterBusinessHandoff.isReserved
        // The hooks read below must be set by initialize, and the finally block nulls each of them
        // along with the role state.
        DeviceMasterSwitchCoordinator.initialize(RuntimeEnvironment.getApplication())
        try {
            // A stored switch reservation of the shop holds business work until it is released.
            val reservations = DeviceMasterSwitchCoordinator.reservations
            // A reservation with switch-1 and MASTER-1 blocks requireAvailable, and releasing it
            // with the same shop, id and SN lets the call pass again.
            reservations.reserve(7L, System.currentTimeMillis(), "switch-1", "MASTER-1")
            assertThrows(IllegalStateException::class.java) { MasterBusinessHandoff.requireAvailable() }
            reservations.release(7L, "switch-1", "MASTER-1")
            MasterBusinessHandoff.requireAvailable()

            // The source for shop 7 must resume under appUpdateScope(7) and still be current when
            // checked.
            val source = requireNotNull(CoreAppUpdateManager.sourceProvider).invoke(true)
            assertEquals(appUpdateScope(7L), source.resumeScope)
            source.requireCurrent()
            // The identity's third element is the fence token, which must name MASTER-1.
            val identity = CoreAppUpdateManager.sourceIdentityProvider?.invoke() as Triple<*, *, *>
            assertEquals("MASTER-1", (identity.third as SyncLeaderFenceToken).leaderSn)
            // The ready master of its own shop is no bound replica and reads no resource from a master.
            assertFalse(requireNotNull(DownloadMasterSource.isBoundSlave).invoke())
            assertEquals(null, onBackgroundThread { requireNotNull(DownloadMasterSource.open).invoke("https://media.example.com/a.png") })
        } finally {
            MasterBusinessHandoff.isReserved = reservedBefore
            CoreAppUpdateManager.sourceProvider = null
            CoreAppUpdateManager.sourceIdentityProvider = null
            CoreDeviceDirectory.loader = null
            CoreMasterConnection.openDeviceList = null
            DownloadMasterSource.open = null
            DownloadMasterSource.isBoundSlave = null
            OrderSyncTaskService.deviceControlRequestHandler = null
            OrderSyncBridge.clearLocalRoleState()
            CoreMasterConnection.update(false, false, "", null, false)
        }
    }

    @Test
    fun aReplicasSpecInventoryConfigurationIsStoredAndAnsweredByTheMaster() {
        // Zeroes both gate values so that no earlier transition state carries into this test.
        CorePageTransitionGate.activeTransitionId.set(0L)
        CorePageTransitionGate.blockedUntilUptimeMillis.set(0L)
        requireNotNull(OrderSyncTaskService.syncManager).probeDevicePresence("REPLICA-1")
        // The master's inventory write authority (one registry per JVM; the replica started last).
        GoodsInventoryWriteAuthorityRegistry.registration = masterInventoryAuthority
        val token = ShopDataScope.captureToken()
        // The replica's fence, and the authority validated against that fence's leader, go into
        // the origin the request runs under.
        val fence = requireNotNull(replica.currentRoleCoordinatorToken())
        // Target GOODS 5 in shop 7. The stored row is later checked for spec 3 and the spec flag.
        val item = GoodsInventorySetRequest(
            GoodsInventoryTargetType.GOODS, 5L, BigDecimal.TEN, 7L, 3L, true, "Tea", "Large", "total", null, null, false, null, null, false,
        )
        // The replica's request, sent to the leader alone as sendInventoryConfigurationMessage sends it.
        val waiting = CoroutineScope(Dispatchers.IO).launch {
            val origin = InventoryConfigurationOrigin(
                CoreDatabaseManager.getDatabase(), DeviceControlRequestContext(replica, token, {}), fence,
                replica.requireValidatedRoleCoordinatorAuthority(fence, fence.leaderSn), coroutineContext,
            )
            // runCatching keeps a failure or the cancellation inside the job.
            runCatching {
                // Each message uses the request id as both its message id and its business key.
                InventoryConfigurationSync.request(listOf(item), false, origin) { type, body, leader, requestId ->
                    replica.sendPayload(leader, SyncPayload(SyncPayloadType.DATA, BusinessMessageCodec.encode(BusinessMessage(
                        messageId = requestId, type = type, shopId = 7L, masterDataVersion = 0L, sourceSn = "REPLICA-1",
                        sourceEndpoint = BusinessMessageEndpoint.POS, targetSns = setOf(leader), businessKey = requestId,
                        body = body, requireAck = false,
                    ))))
                }
            }
        }

        // poll returns null after 20 s without a result, which fails the assertNotNull below.
        val result = inventoryResults.poll(20L, TimeUnit.SECONDS)
        waiting.cancel()

        assertNotNull(result)
        // The master stored the spec row the replica asked for and answered with it.
        val stored = JSONObject(result).getJSONArray("items").getJSONObject(0)
        assertEquals(3L, stored.getLong("specId"))
        assertEquals(true, stored.getBoolean("isSpec"))
    }
}
