/*
 * Submits a settlement of order 500 from a replica and checks the master's answer. The master is
 * the manager published to OrderSyncTaskService with OrderSyncTaskListener. The replica waits for
 * the commit, and the test then reads order status and the outbox ledger from the shared database.
 * OrderSyncBridge providers are static; @Before points them at this JVM as MASTER-1 and @After
 * clears them. The replica is not published, so ReplicaTaskListener routes its incoming data tasks
 * to the service's receiver itself. A successful settlement and a refusal caused by a changed
 * payment amount are covered.
 */
package com.selvero.xyxpos.sync.order

import android.app.Application
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderMutationRequest
import com.selvero.xyxpos.core.data.order.OrderMutationSubmitResult
import com.selvero.xyxpos.core.data.order.OrderMutationType
import com.selvero.xyxpos.core.data.order.OrderSettlementCompletionInput
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.sync.SyncEventLedger
import com.selvero.xyxpos.sync.MasterSlaveSyncListener
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncChannelType
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import com.selvero.xyxpos.sync.model.SyncMasterState
import com.selvero.xyxpos.sync.model.SyncMessage
import com.selvero.xyxpos.sync.model.SyncPayloadType
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.pickup.PickupSyncLambda
import com.selvero.xyxpos.sync.task.SyncDataTaskCodec
import com.selvero.xyxpos.sync.task.SyncDataTaskMessageKind
import com.selvero.xyxpos.sync.task.SyncDataTaskReceiverLambda0
import com.selvero.xyxpos.testing.LoopbackPeers
import com.selvero.xyxpos.testing.forgetOpenedDatabase
import com.selvero.xyxpos.testing.onBackgroundThread
import com.selvero.xyxpos.testing.seedPaidTableOrder
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * A settlement submitted on a replica goes over loopback to the serving master (published in the
 * sync service with its OrderSyncTaskListener), is committed there and answered. Both devices share
 * this JVM's one database.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OrderMutationLanCommandTest {
    /**
     * Supplies the endpoints that both managers are built from.
     */
    private val lan = LoopbackPeers()
    private lateinit var database: CoreRoomDatabase
    private lateinit var replica: MasterSlaveSyncManager

    /**
     * The replica (not published, so not its OrderSyncTaskListener) takes the data tasks as that
     * listener does: the committed order's snapshot the master sends it, and the RESULT of its command.
     */
    private class ReplicaTaskListener(private val manager: MasterSlaveSyncManager) : MasterSlaveSyncListener(manager) {
        override fun onPeerDiscovered(peer: SyncPeer) = Unit
        override fun onPeerShopObserved(localShopId: Long, peer: SyncPeer) = Unit
        override fun schedulePeerCredentialRepair(context: DeviceControlRequestContext, peerSn: String) = Unit
        /**
         * The work runs in the second lambda. A payload that is not DATA, or does not decode as a
         * task message, ends it early with no effect.
         */
        override fun prepareMessageDelivery(message: SyncMessage) = MessageDelivery({}) {
            val task = message.payload.takeIf { it.type == SyncPayloadType.DATA }
                ?.let { SyncDataTaskCodec.decodeMessage(it.body) } ?: return@MessageDelivery
            // A token is captured per delivery and passed both to the session scope and to the
            // COMPLETE handler.
            val token = ShopDataScope.captureToken()
            val receiver = OrderSyncTaskService.taskReceiver
            val session = OrderSyncTaskService.incomingTaskSessionScope(message, token)
            // META and CHUNK lock the shared receiver, so deliveries on different threads cannot
            // interleave its state. COMPLETE is launched in the service's scope, so it runs
            // asynchronously. Each branch dereferences the field named by the kind with !!, so a
            // message whose matching field is null throws.
            when (task.kind) {
                SyncDataTaskMessageKind.META -> synchronized(receiver) { receiver.onStart(task.meta!!, session) }
                SyncDataTaskMessageKind.CHUNK -> synchronized(receiver) { receiver.onChunk(task.chunk!!, session) }
                SyncDataTaskMessageKind.COMPLETE -> OrderSyncTaskService.scope.launch {
                    OrderSyncTaskService.handleTaskCompleteWithinTrace(manager, token, message, task.complete!!)
                }
                SyncDataTaskMessageKind.RESULT -> PickupSyncLambda(task.result!!, 20, message).invoke()
            }
        }
    }

    @Before
    fun startBothPeers() {
        forgetOpenedDatabase()
        ShopInfoManager.boundShopIdProvider = { 7L }
        // This JVM answers as MASTER-1. The replica's own serial is passed explicitly when it
        // submits.
        OrderSyncBridge.localSnProvider = { "MASTER-1" }
        // As PosApplicationLambda0 wires the order ports on the master.
        OrderSyncBridge.orderMutationAuthorityProvider = OrderSyncTaskService::resolveOrderMutationAuthority
        @Suppress("UNCHECKED_CAST")
        OrderSyncBridge.isHostProvider = SyncDataTaskReceiverLambda0(2) as () -> Boolean
        onBackgroundThread { CoreDatabaseManager.init(RuntimeEnvironment.getApplication()) }
        // Fetched only after init has finished on the background thread.
        database = CoreDatabaseManager.getDatabase()
        replica = lan.manager(lan.udpReplica, lan.tcpReplica)
        replica.autoInitialize(
            lan.request("REPLICA-1", lan.tcpReplica, null),
            ReplicaTaskListener(replica),
            listOf(lan.peer("MASTER-1", true, lan.tcpMaster)),
        )
        // Started last, so the inventory write authority is the master's (one registry per JVM).
        val master = lan.manager(lan.udpMaster, lan.tcpMaster)
        master.autoInitialize(
            lan.request("MASTER-1", lan.tcpMaster, SyncMasterState(7L, "MASTER-1", 1_000L)),
            OrderSyncTaskListener(master),
            listOf(lan.peer("REPLICA-1", false, lan.tcpReplica)),
        )
        // The master is published, not the replica, so the service handles the submitted command
        // as the master.
        OrderSyncTaskService.publishInitializedManager(
            RuntimeEnvironment.getApplication(),
            master,
            SyncLocalDeviceConfig("MASTER-1", "MASTER-1", SyncChannelType.LAN, SyncDeviceType.POS, lan.udpMaster, lan.tcpMaster),
            ShopDataScope.captureToken(),
        )
        replica.probeDevicePresence("MASTER-1")
        master.probeDevicePresence("REPLICA-1")
        // The rejection test expects order 500 still in "PAY" and rewrites payment row 701, so
        // this seed supplies both.
        onBackgroundThread { seedPaidTableOrder(database) }
    }

    @After
    fun stopBothPeers() {
        // Only the replica is closed directly; releaseManagerLocked deals with the published
        // master.
        replica.close()
        OrderSyncTaskService.releaseManagerLocked()
        OrderSyncBridge.orderMutationAuthorityProvider = null
        OrderSyncBridge.isHostProvider = null
        OrderSyncBridge.localSnProvider = null
        ShopInfoManager.boundShopIdProvider = null
        forgetOpenedDatabase()
    }

    /** The replica's automatic settlement of order 500, as OrderUtil.completeOrderSettlement builds it. */
    private fun submitSettlementOnTheReplica() = onBackgroundThread {
        // baseOrderRevision is 3, and the commit test expects revision 4 afterwards. The desk
        // record and table are the values the master compares against.
        val request = OrderMutationRequest(
            type = OrderMutationType.COMPLETE_SETTLEMENT,
            orderId = 500L,
            baseOrderRevision = 3,
            expectedDeskRecordId = 900L,
            tableName = "A1",
            orderSource = "SCAN",
            completionInput = OrderSettlementCompletionInput(false, null, "SELF", true),
            processOperatorId = 11L,
            processOperatorName = "Ann",
        )
        // Blocks the background thread until the commit wait returns. The trailing callback does
        // nothing here.
        runBlocking {
            OrderSyncTaskService.sendOrderMutationPlanAndAwaitCommit(database, replica, "REPLICA-1", request, ShopDataScope.captureToken()) {}
        }
    }

    private fun orderStatus() = onBackgroundThread { database.orderInfoDao().getByIdForShop(500L, 7L)?.orderStatus }

    /**
     * requireNotNull throws if the ledger holds no outgoing event for that command id.
     */
    private fun outboxEvent(commandId: String) = onBackgroundThread {
        requireNotNull(SyncEventLedger.outgoing(7L, database, ShopDataScope.captureToken(), commandId))
    }

    @Test
    fun aSettlementSubmittedOnTheReplicaIsCommittedByTheMasterAndAnswered() {
        // This precondition fails unless the replica already sees MASTER-1 as leader.
        assertEquals("MASTER-1", replica.currentRoleCoordinatorToken()?.leaderSn)

        // If the master answers with any other result, the cast throws and the test fails.
        val committed = submitSettlementOnTheReplica() as OrderMutationSubmitResult.Committed

        assertEquals(500L, committed.result.orderId)
        // The commit moves the revision from the submitted 3 to 4.
        assertEquals(4, committed.result.orderRevision)
        assertEquals("SETTLE", orderStatus())
        assertEquals(setOf("MASTER-1"), SyncEventLedger.toStringSet(outboxEvent(committed.result.commandId).acknowledgedSnsJson))
    }

    @Test
    fun theMastersRefusalComesBackWithItsCodeAndTheCommandIsNotSentAgain() {
        onBackgroundThread {
            // Raw SQL changes payment 701's total. With that total the master refuses the
            // settlement with ORDER_SETTLEMENT_PAYMENT_DUE.
            database.openHelper.writableDatabase.execSQL("UPDATE order_payment SET total_amount = '15.00' WHERE id = 701")
        }

        val rejected = submitSettlementOnTheReplica() as OrderMutationSubmitResult.Rejected

        assertEquals("ORDER_SETTLEMENT_PAYMENT_DUE", rejected.errorCode)
        assertEquals("PAY", orderStatus())
        // The ledger records MASTER-1 as the target that rejected the command.
        assertEquals(setOf("MASTER-1"), SyncEventLedger.rejectedTargetSns(outboxEvent(rejected.commandId!!)))
    }
}
