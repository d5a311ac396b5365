/*
 * Drives a full-file database copy over loopback, with this test standing in as the replica's
 * side. ReplicaListener queues each DATABASE_BOOTSTRAP body the master sends into `received`.
 * `send` wraps a control body in a business message on the replica's link, and `next` waits up to
 * 30 s for the master's next body. The test sends a request, takes the offer, builds a
 * DatabaseSnapshotVersion from the offer's "version" object and runs
 * DatabaseBootstrapSnapshotImport. That import gets a sender that forwards the replica's body and
 * completes `ack` with the master's answer. Setup installs two global providers before the
 * database starts, and teardown clears them after releasing the service.
 */
package com.selvero.xyxpos.sync.recovery

import android.app.Application
import android.os.Looper
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.HandlerCompat
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotAuthority
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.ordersystem.ViewCompositionStrategyDisposeOnDetachedFromWindowOrReleasedFromPoolLambda0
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
import com.selvero.xyxpos.sync.order.OrderSyncCodecLambda0
import com.selvero.xyxpos.sync.order.OrderSyncTaskListener
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.testing.LoopbackPeers
import com.selvero.xyxpos.testing.forgetOpenedDatabase
import com.selvero.xyxpos.testing.onBackgroundThread
import java.io.File
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A replica's full-file database copy (job 21) over loopback: the published master (serving
 * DATABASE_BOOTSTRAP_V3) answers the replica's request with an offer and serves its exported file
 * on a one-time port; the replica fetches and imports it and the master acknowledges the import.
 * The test JVM has one database and one published sync service, so the replica side runs from its
 * import step (DatabaseBootstrapSnapshotImport, as DatabaseBootstrapExchange.request runs it) into
 * the same database.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DatabaseBootstrapExchangeTest {
    private val lan = LoopbackPeers()
    private lateinit var replica: MasterSlaveSyncManager
    private val received = LinkedBlockingQueue<JSONObject>()
    /**
     * Only the capability set differs from a plain host peer. The same set goes into the serving
     * manager's init request, so the replica's view of the master agrees with what the master was
     * started with.
     */
    private val master = lan.peer("MASTER-1", true, lan.tcpMaster).let {
        it.copy(profile = it.profile.copy(capabilities = setOf(SyncDeviceCapability.DATABASE_BOOTSTRAP_V3)))
    }

    /** The replica keeps the database-control bodies its master sends it. */
    private inner class ReplicaListener(manager: MasterSlaveSyncManager) : MasterSlaveSyncListener(manager) {
        override fun onPeerDiscovered(peer: SyncPeer) = Unit
        override fun onPeerShopObserved(localShopId: Long, peer: SyncPeer) = Unit
        override fun schedulePeerCredentialRepair(context: DeviceControlRequestContext, peerSn: String) = Unit
        override fun prepareMessageDelivery(message: SyncMessage) = MessageDelivery({}) {
            // Bodies that don't decode for shop 7, or are of any other type, are dropped. What
            // remains is parsed with org.json into the queue that `next` reads.
            BusinessMessageCodec.decodeOrNull(7L, message.payload.body)
                ?.takeIf { it.type == BusinessMessageType.DATABASE_BOOTSTRAP }?.let { received.add(JSONObject(it.body)) }
        }
    }

    @Before
    fun startBothPeers() {
        forgetOpenedDatabase()
        // Shop 7 is bound before the providers are installed and the database starts.
        ShopInfoManager.boundShopIdProvider = { 7L }
        // As PosApplicationLambda0 wires the master's term and its table-status authority.
        @Suppress("UNCHECKED_CAST")
        HandlerCompat.currentTerm = OrderSyncCodecLambda0(12) as (ShopDataScopeToken) -> String?
        @Suppress("UNCHECKED_CAST")
        OrderSyncBridge.tableStatusSnapshotAuthorityProvider =
            ViewCompositionStrategyDisposeOnDetachedFromWindowOrReleasedFromPoolLambda0(25) as (ShopDataScopeToken) -> TableStatusSnapshotAuthority?
        onBackgroundThread { CoreDatabaseManager.init(RuntimeEnvironment.getApplication()) }
        // The running master manager is called `serving` because the `master` field holds the
        // master's peer entry, not the manager.
        val serving = lan.manager(lan.udpMaster, lan.tcpMaster)
        serving.autoInitialize(
            lan.request("MASTER-1", lan.tcpMaster, SyncMasterState(7L, "MASTER-1", 1_000L), capabilities = master.profile.capabilities),
            OrderSyncTaskListener(serving),
            listOf(lan.peer("REPLICA-1", false, lan.tcpReplica)),
        )
        OrderSyncTaskService.publishInitializedManager(
            RuntimeEnvironment.getApplication(),
            serving,
            SyncLocalDeviceConfig("MASTER-1", "MASTER-1", SyncChannelType.LAN, SyncDeviceType.POS, lan.udpMaster, lan.tcpMaster),
            ShopDataScope.captureToken(),
        )
        replica = lan.manager(lan.udpReplica, lan.tcpReplica)
        // The replica is seeded with the capability-bearing master peer, not a plain lan.peer.
        replica.autoInitialize(lan.request("REPLICA-1", lan.tcpReplica, null), ReplicaListener(replica), listOf(master))
        // The replica probes the master so that the master is a present peer before the first
        // request is sent.
        replica.probeDevicePresence("MASTER-1")
    }

    @After
    fun stopBothPeers() {
        // Teardown reverses setup: the replica is closed, the service is released, the providers
        // and the shop binding are cleared, and the main looper is drained.
        replica.close()
        OrderSyncTaskService.releaseManagerLocked()
        OrderSyncBridge.tableStatusSnapshotAuthorityProvider = null
        HandlerCompat.currentTerm = null
        ShopInfoManager.boundShopIdProvider = null
        forgetOpenedDatabase()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aReplicaWithoutCountedChangesImportsItsMastersDatabaseFile() {
        val token = ShopDataScope.captureToken()
        // The database is fetched on a background thread and handed to the import along with its
        // key-value DAO.
        val database = onBackgroundThread { CoreDatabaseManager.getDatabase() }
        // One random id ties together the request, the receive file name and the import.
        val id = UUID.randomUUID().toString()
        // Only "kind", "id" and "authoritative" are sent. The first DATABASE_BOOTSTRAP body that
        // comes back is taken as the offer.
        send(JSONObject().put("kind", "request").put("id", id).put("authoritative", true))
        val offer = next()
        // The offer's version object provides schema, revision, minimumRequestVersion and epoch,
        // in the order DatabaseSnapshotVersion takes them.
        val v = offer.getJSONObject("version")
        // `ack` is passed to the import and also completed by the sender lambda. After the run,
        // getCompleted therefore returns the master's answer to the import report.
        val ack = CompletableDeferred<JSONObject>()
        // Receive path: cacheDir/database-bootstrap/receive-<id>.db. The id is random, so each run
        // uses a new file name.
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "database-bootstrap/receive-$id.db")

        // runBlocking on Dispatchers.IO keeps the blocking poll in `next` off the main thread.
        // coroutineScope supplies the scope that invoke takes.
        val receipt = runBlocking(Dispatchers.IO) {
            coroutineScope {
                DatabaseBootstrapSnapshotImport(
                    offer, DatabaseSnapshotVersion(v.getInt("schema"), v.getLong("revision"), v.getLong("minimumRequestVersion"), v.getString("epoch")),
                    token, {}, {}, XLog.localRevision(token) {}, { listOf("127.0.0.1") }, master, id, file, {},
                    { _, body -> send(JSONObject(body)); ack.complete(next()) }, ack, database, emptyList(), null, null,
                    "database_snapshot_require_file:7", database.coreKeyValueDao(),
                ).invoke(this)
            }
        }

        // "imported-ack" shows the master received the import report and acknowledged it.
        assertEquals("imported-ack", ack.getCompleted().getString("kind"))
        // Both the receipt and a fresh read of the local revision give 0, matching a replica
        // without counted changes.
        assertEquals(0L, receipt.localRevision)
        assertEquals(0L, XLog.localRevision(token) {})
    }

    /** The replica's control body to its master, sent on the replica's own link. */
    private fun send(body: JSONObject) {
        val message = BusinessMessage(
            messageId = UUID.randomUUID().toString(), type = BusinessMessageType.DATABASE_BOOTSTRAP, shopId = 7L,
            masterDataVersion = 0L, sourceSn = "REPLICA-1", sourceEndpoint = BusinessMessageEndpoint.POS,
            targetSns = setOf("MASTER-1"), businessKey = null, body = body.toString(), requireAck = false,
        )
        // check throws IllegalStateException when the send is refused, so a test fails at once
        // rather than timing out in `next`.
        check(replica.sendPayload("MASTER-1", SyncPayload(SyncPayloadType.DATA, BusinessMessageCodec.encode(message))))
    }

    /**
     * Waits up to 30 s. A missing answer becomes an IllegalStateException with this message rather
     * than a null offer.
     */
    private fun next(): JSONObject = checkNotNull(received.poll(30, TimeUnit.SECONDS)) { "no answer from the master" }
}
