/*
 * Runs two sync managers in one Robolectric process over loopback, one as shop 7's master and one
 * as an ad display, and checks what the display gets when it asks the master for data. Setup order
 * matters: the database is opened before either manager starts, and the display's manager is
 * published into OrderSyncTaskService before PickupSync is wired to that service's manager and
 * message manager. Both sides probe each other only after their listeners are in place. Teardown
 * resets the shared static state so later tests in the same process start clean.
 */
package com.selvero.xyxpos.sync

import android.app.Application
import android.os.Looper
import com.selvero.xyxpos.core.app.CorePageTransitionGate
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.ordersystem.device.handleDeviceMasterSwitch
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.core.LanControlRequests
import com.selvero.xyxpos.sync.model.SyncChannelType
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import com.selvero.xyxpos.sync.model.SyncMasterState
import com.selvero.xyxpos.sync.model.SyncMessage
import com.selvero.xyxpos.sync.model.SyncPayloadType
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.order.OrderSyncTaskListener
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.order.loadDiningQueueBoardView
import com.selvero.xyxpos.sync.pickup.PickupSync
import com.selvero.xyxpos.testing.LoopbackPeers
import com.selvero.xyxpos.testing.forgetOpenedDatabase
import com.selvero.xyxpos.testing.onBackgroundThread
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * An ad display (published in the sync service with its OrderSyncTaskListener) and the master
 * serving it on loopback. Both share the service in one process, so the master's side is a
 * listener that serves device-control requests with the application's handler
 * (handleDeviceMasterSwitch) and has no pickup handler: its PICKUP_REQUESTs go unanswered.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AdDisplayToMasterRequestTest {

    /**
     * Supplies the loopback addresses, managers, init requests and peer records that both sides
     * are built from.
     */
    private val lan = LoopbackPeers()
    private lateinit var master: MasterSlaveSyncManager
    private lateinit var display: MasterSlaveSyncManager

    /**
     * Ignores discovery, shop observation and credential repair. It acts only on COMMAND payloads
     * whose body starts with the pos_control_v1: prefix, so every other delivery does nothing
     * here.
     */
    private inner class MasterListener(manager: MasterSlaveSyncManager) : MasterSlaveSyncListener(manager) {
        override fun onPeerDiscovered(peer: SyncPeer) = Unit
        override fun onPeerShopObserved(localShopId: Long, peer: SyncPeer) = Unit
        override fun schedulePeerCredentialRepair(context: DeviceControlRequestContext, peerSn: String) = Unit
        override fun prepareMessageDelivery(message: SyncMessage) = MessageDelivery({}) {
            if (message.payload.type == SyncPayloadType.COMMAND && message.payload.body.startsWith("pos_control_v1:")) {
                // A new context is made for each request, scoped to the shop token captured when
                // the message is delivered.
                val context = DeviceControlRequestContext(master, ShopDataScope.captureToken(), {})
                // The delivery block is not a coroutine, so it blocks until
                // LanControlRequests.receive has finished handling the request.
                runBlocking {
                    LanControlRequests.receive(master, message, { source, action, body ->
                        handleDeviceMasterSwitch(source, action, body, context)
                    }, {})
                }
            }
        }
    }

    @Before
    fun startBothPeers() {
        // Resets the page-transition gate's shared counters, which other tests in the process may
        // leave set.
        CorePageTransitionGate.activeTransitionId.set(0L)
        CorePageTransitionGate.blockedUntilUptimeMillis.set(0L)
        // Starts from no opened database, so the init below opens one for this test.
        forgetOpenedDatabase()
        // Binds shop 7, matching the master state's shop and the dining_queue:7 key that the board
        // test writes.
        ShopInfoManager.boundShopIdProvider = { 7L }
        onBackgroundThread { CoreDatabaseManager.init(RuntimeEnvironment.getApplication()) }

        master = lan.manager(lan.udpMaster, lan.tcpMaster)
        // The master names itself master of shop 7 and knows AD-1 as a non-master AD_DISPLAY peer.
        master.autoInitialize(
            lan.request("MASTER-1", lan.tcpMaster, SyncMasterState(7L, "MASTER-1", 1_000L)),
            MasterListener(master),
            listOf(lan.peer("AD-1", false, lan.tcpReplica, SyncDeviceType.AD_DISPLAY)),
        )
        display = lan.manager(lan.udpReplica, lan.tcpReplica)
        // The display starts with no master state of its own and knows MASTER-1 as its master
        // peer.
        display.autoInitialize(
            lan.request("AD-1", lan.tcpReplica, null, SyncDeviceType.AD_DISPLAY),
            OrderSyncTaskListener(display),
            listOf(lan.peer("MASTER-1", true, lan.tcpMaster)),
        )
        // Publishes the display's manager into OrderSyncTaskService, whose syncManager and
        // businessMessageManager PickupSync is wired to below.
        OrderSyncTaskService.publishInitializedManager(
            RuntimeEnvironment.getApplication(),
            display,
            SyncLocalDeviceConfig("AD-1", "AD-1", SyncChannelType.LAN, SyncDeviceType.AD_DISPLAY, lan.udpReplica, lan.tcpReplica),
            ShopDataScope.captureToken(),
        )
        // As the application start installs the pickup side of the shared message manager.
        PickupSync.managerProvider = { OrderSyncTaskService.syncManager }
        PickupSync.messages = OrderSyncTaskService.businessMessageManager
        PickupSync.appContext = RuntimeEnvironment.getApplication()
        // Each side probes the other only once both managers and listeners exist.
        display.probeDevicePresence("MASTER-1")
        master.probeDevicePresence("AD-1")
    }

    @After
    fun stopBothPeers() {
        // Unhooks PickupSync before the managers go away.
        PickupSync.managerProvider = { null }
        // Only the master is closed here. The display is left to releaseManagerLocked, since the
        // service has held it since it was published.
        master.close()
        OrderSyncTaskService.releaseManagerLocked()
        ShopInfoManager.boundShopIdProvider = null
        forgetOpenedDatabase()
        // Runs whatever is still queued on the main looper before the next test.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theAdDisplaysBoardRequestIsAnsweredWithTheMastersBoard() {
        onBackgroundThread {
            // Stores a last call for shop 7 in the database both sides share in this process. The
            // board is expected to carry this call's number, A001.
            CoreDatabaseManager.database.coreKeyValueDao()
                .put(CoreKeyValueEntity("dining_queue:7:last_call", """{"id":"call-1","number":"A001"}"""))
        }

        // The load suspends, so it is run to completion off the main thread.
        val board = onBackgroundThread { runBlocking { loadDiningQueueBoardView(ShopDataScope.captureToken()) } }

        assertEquals("A001", board.call?.number)
        // The config's sn is the display's own, AD-1, while the call number comes from the stored
        // value.
        assertEquals("AD-1", board.config.sn)
    }

    @Test
    fun anUnansweredPickupRequestFailsWithTheHostTimeoutError() {
        // runCatching keeps the failure as a value so that its type and message can be checked.
        val failure = onBackgroundThread { runCatching { runBlocking { PickupSync.request("read") } } }.exceptionOrNull()

        // An error the display's refresh loop retries, not a cancellation that would end it.
        assertFalse(failure is CancellationException)
        // This is an exact class match, so a subclass of IllegalStateException would fail it.
        assertEquals(IllegalStateException::class.java, failure?.javaClass)
        assertEquals("PICKUP_HOST_TIMEOUT", failure?.message)
    }
}
