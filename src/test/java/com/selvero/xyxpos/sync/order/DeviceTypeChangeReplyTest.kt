/*
 * Runs a master and a replica on loopback and checks that the replica's device type change takes
 * effect once the master answers. The master uses a stub listener that decodes each incoming DATA
 * payload for shop 7 and, for a DEVICE_TYPE_CHANGE_REQUEST, sends a successful
 * DEVICE_TYPE_CHANGE_RESULT back to the sender. The replica runs the real OrderSyncTaskListener
 * and is published in OrderSyncTaskService, whose captured control request the change call uses.
 * Setup binds the shop and the database before either manager starts, then probes presence in both
 * directions.
 */
package com.selvero.xyxpos.sync.order

import android.app.Application
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.device.requestLocalDeviceTypeChange
import com.selvero.xyxpos.sync.MasterSlaveSyncListener
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageCodec
import com.selvero.xyxpos.sync.message.BusinessMessageEndpoint
import com.selvero.xyxpos.sync.model.SyncChannelType
import com.selvero.xyxpos.sync.model.SyncDeviceCapability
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
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * A replica (published in the sync service with its OrderSyncTaskListener) asks its master over
 * loopback to change its device type; the master answers with the DEVICE_TYPE_CHANGE_RESULT its
 * request branch of OrderSyncMessageHandler writes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeviceTypeChangeReplyTest {
    private val lan = LoopbackPeers()
    /**
     * Both sides carry this capability: the master advertises it in its own start request, and the
     * replica's record of MASTER-1 is given it too.
     */
    private val v2 = setOf(SyncDeviceCapability.DEVICE_TYPE_CHANGE_V2)
    private lateinit var master: MasterSlaveSyncManager
    private lateinit var replica: MasterSlaveSyncManager

    /** The master saves nothing here; it answers each request with success, as the handler's reply. */
    private class MasterReplyListener(private val manager: MasterSlaveSyncManager) : MasterSlaveSyncListener(manager) {
        /**
         * Discovery, shop observation and credential repair do nothing, so message delivery is the
         * stub's only behaviour.
         */
        override fun onPeerDiscovered(peer: SyncPeer) = Unit
        override fun onPeerShopObserved(localShopId: Long, peer: SyncPeer) = Unit
        override fun schedulePeerCredentialRepair(context: DeviceControlRequestContext, peerSn: String) = Unit
        override fun prepareMessageDelivery(message: SyncMessage) = MessageDelivery({}) {
            // A payload that is not DATA, does not decode for shop 7, or has another type ends
            // delivery by returning early.
            val request = message.payload.takeIf { it.type == SyncPayloadType.DATA }
                ?.let { BusinessMessageCodec.decodeOrNull(7L, it.body) }
                ?.takeIf { it.type == BusinessMessageType.DEVICE_TYPE_CHANGE_REQUEST } ?: return@MessageDelivery
            // requestId comes from the request body and requestMessageId from the envelope, so the
            // reply names the request it answers. The masterSinceMillis of 1,000 repeats the value
            // in the master's start state.
            val reply = JSONObject().put("requestId", JSONObject(request.body).getString("requestId"))
                .put("requestMessageId", request.messageId).put("masterSinceMillis", 1_000L).put("success", true)
            // The reply goes only to the requester's SN, with no business key and requireAck
            // false.
            manager.sendPayload(request.sourceSn, SyncPayload(SyncPayloadType.DATA, BusinessMessageCodec.encode(BusinessMessage(
                messageId = "reply-${request.messageId}", type = BusinessMessageType.DEVICE_TYPE_CHANGE_RESULT, shopId = 7L,
                masterDataVersion = 0L, sourceSn = "MASTER-1", sourceEndpoint = BusinessMessageEndpoint.POS,
                targetSns = setOf(request.sourceSn), businessKey = null, body = reply.toString(), requireAck = false,
            ))))
        }
    }

    @Before
    fun startBothPeers() {
        forgetOpenedDatabase()
        ShopInfoManager.boundShopIdProvider = { 7L }
        onBackgroundThread { CoreDatabaseManager.init(RuntimeEnvironment.getApplication()) }
        master = lan.manager(lan.udpMaster, lan.tcpMaster)
        // The master state names MASTER-1 for shop 7 with 1,000, and REPLICA-1 is the master's
        // only known peer.
        master.autoInitialize(
            lan.request("MASTER-1", lan.tcpMaster, SyncMasterState(7L, "MASTER-1", 1_000L), capabilities = v2),
            MasterReplyListener(master),
            listOf(lan.peer("REPLICA-1", false, lan.tcpReplica)),
        )
        replica = lan.manager(lan.udpReplica, lan.tcpReplica)
        // The copy swaps only the capabilities into MASTER-1's profile and leaves every other peer
        // field as built.
        replica.autoInitialize(
            lan.request("REPLICA-1", lan.tcpReplica, null),
            OrderSyncTaskListener(replica),
            listOf(lan.peer("MASTER-1", true, lan.tcpMaster).let { it.copy(profile = it.profile.copy(capabilities = v2)) }),
        )
        OrderSyncTaskService.publishInitializedManager(
            RuntimeEnvironment.getApplication(),
            replica,
            SyncLocalDeviceConfig("REPLICA-1", "REPLICA-1", SyncChannelType.LAN, SyncDeviceType.POS, lan.udpReplica, lan.tcpReplica),
            ShopDataScope.captureToken(),
        )
        // Probes in both directions so that each manager has seen the other before the test sends
        // anything.
        replica.probeDevicePresence("MASTER-1")
        master.probeDevicePresence("REPLICA-1")
    }

    @After
    fun stopBothPeers() {
        // Only the master is closed directly, and the published replica is released through the
        // service.
        master.close()
        OrderSyncTaskService.releaseManagerLocked()
        ShopInfoManager.boundShopIdProvider = null
        forgetOpenedDatabase()
    }

    @Test
    fun theMastersSuccessfulReplyAppliesTheReplicasDeviceTypeChange() {
        val token = ShopDataScope.captureToken()
        // Asks to move REPLICA-1 of shop 7 to KDS under requestId type-1.
        val body = JSONObject().put("requestId", "type-1").put("shopId", 7L).put("sn", "REPLICA-1")
            .put("targetType", "KDS").toString()

        // Runs the suspending change off the test thread and blocks until it returns whether the
        // change was applied.
        val applied = onBackgroundThread {
            runBlocking {
                requestLocalDeviceTypeChange(OrderSyncTaskService.captureDeviceControlRequest(token), replica, body, token)
            }
        }

        // Without the master's answer the request would only be recorded for later (false).
        assertTrue(applied)
    }
}
