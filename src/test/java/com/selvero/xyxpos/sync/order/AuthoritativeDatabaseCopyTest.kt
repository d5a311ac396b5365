/*
 * Starts one replica on loopback that knows a single host peer, publishes it in
 * OrderSyncTaskService, and tests two parts of the authoritative copy. One test seeds key-value
 * rows and checks which keys InitialOrderDatabaseSnapshot.keyPredicate selects for a shop. The
 * other plants a finished copy scope and checks both the reuse path and the forced path of
 * copyAuthoritativeDatabaseFromMaster. The service's copy and master-communication fields are
 * static and shared between tests, so teardown resets them under masterCommunicationLock.
 */
package com.selvero.xyxpos.sync.order

import android.app.Application
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncChannelType
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import com.selvero.xyxpos.sync.recovery.BootstrapCopyScope
import com.selvero.xyxpos.sync.recovery.InitialOrderDatabaseSnapshot
import com.selvero.xyxpos.testing.LoopbackPeers
import com.selvero.xyxpos.testing.forgetOpenedDatabase
import com.selvero.xyxpos.testing.onBackgroundThread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * A replica's copy of its master's authoritative database (job 21): a finished copy of the same
 * connected master is reused unless the copy is forced. The master here serves no database file
 * (its profile lacks DATABASE_BOOTSTRAP_V3), so a copy that does ask it fails.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AuthoritativeDatabaseCopyTest {

    /**
     * Supplies the loopback addresses and the request and peer builders. Only the replica is
     * started here, and MASTER-1 exists only as a peer entry.
     */
    private val lan = LoopbackPeers()
    private lateinit var replica: MasterSlaveSyncManager

    @Before
    fun publishTheReplica() {
        forgetOpenedDatabase()
        // Shop 7 is the shop that the context, the copy scope and the seeded keys all belong to.
        ShopInfoManager.boundShopIdProvider = { 7L }
        onBackgroundThread { CoreDatabaseManager.init(RuntimeEnvironment.getApplication()) }
        replica = lan.manager(lan.udpReplica, lan.tcpReplica)
        replica.autoInitialize(
            lan.request("REPLICA-1", lan.tcpReplica, null),
            OrderSyncTaskListener(replica),
            listOf(lan.peer("MASTER-1", true, lan.tcpMaster)),
        )
        // Publishing makes the replica the service's manager, which requireControlRequestContext
        // and the copy calls below work against.
        OrderSyncTaskService.publishInitializedManager(
            RuntimeEnvironment.getApplication(),
            replica,
            SyncLocalDeviceConfig("REPLICA-1", "REPLICA-1", SyncChannelType.LAN, SyncDeviceType.POS, lan.udpReplica, lan.tcpReplica),
            ShopDataScope.captureToken(),
        )
    }

    @After
    fun release() {
        // These fields are reset under the same lock the test writes them with, so no stale
        // finished copy or connected flag reaches the next test.
        synchronized(OrderSyncTaskService.masterCommunicationLock) {
            OrderSyncTaskService.completedAuthoritativeCopyScope = null
            OrderSyncTaskService.currentMasterCommunicationSn = null
            OrderSyncTaskService.currentMasterCommunicationConnected = false
            OrderSyncTaskService.currentMasterSnapshotReady = false
        }
        OrderSyncTaskService.releaseManagerLocked()
        ShopInfoManager.boundShopIdProvider = null
        forgetOpenedDatabase()
    }

    @Test
    fun theCopyTakesTheShopsCacheTaskRowsAsTheyAreStored() {
        val db = CoreDatabaseManager.database.openHelper.writableDatabase
        listOf("real_data.shop_setting.7.raw", "real_data.shop_setting.7.status", "real_data.shop_setting.8.raw").forEach {
            db.execSQL("INSERT INTO core_key_value(`key`, `value`, `updated_at`) VALUES (?, '{}', 0)", arrayOf(it))
        }
        // keyPredicate returns a SQL condition that is spliced into the query. Shop 8's row must
        // fall outside it while both shop 7 rows match, read back in key order.
        val keys = db.query("SELECT `key` FROM core_key_value WHERE ${InitialOrderDatabaseSnapshot.keyPredicate(7L)} ORDER BY `key`").use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
        }
        assertEquals(listOf("real_data.shop_setting.7.raw", "real_data.shop_setting.7.status"), keys)
    }

    @Test
    fun aFinishedCopyOfTheConnectedMasterIsReusedUnlessForced() {
        val context = OrderSyncTaskService.requireControlRequestContext(replica, ShopDataScope.captureToken())
        // The fence comes from the peer list given at startup, where MASTER-1 is the flagged peer.
        assertEquals("MASTER-1", context.readMasterFence()?.leaderSn)
        synchronized(OrderSyncTaskService.masterCommunicationLock) {
            // Plants a finished copy for this replica, this token and the MASTER-1 peer, with that
            // master connected and its snapshot ready, which is all the state a reuse checks here.
            OrderSyncTaskService.completedAuthoritativeCopyScope =
                BootstrapCopyScope(replica, context.token, replica.getBusinessPeers().single { it.profile.sn == "MASTER-1" })
            OrderSyncTaskService.currentMasterCommunicationSn = "MASTER-1"
            OrderSyncTaskService.currentMasterCommunicationConnected = true
            OrderSyncTaskService.currentMasterSnapshotReady = true
        }

        // Without force, the call reuses the finished copy and returns without asking the master,
        // which the next call shows would fail.
        runBlocking { OrderSyncTaskService.copyAuthoritativeDatabaseFromMaster(context, "MASTER-1", false) }

        // With force, the call goes to the master, whose profile lacks the database bootstrap
        // capability, and the exact message text is asserted.
        val failure = assertThrows(IllegalStateException::class.java) {
            runBlocking { OrderSyncTaskService.copyAuthoritativeDatabaseFromMaster(context, "MASTER-1", true) }
        }
        assertEquals("来源设备尚不支持数据库文件初始化，请更新来源设备", failure.message)
        // The forced copy gave up the finished one before asking the master.
        assertEquals(false, synchronized(OrderSyncTaskService.masterCommunicationLock) { OrderSyncTaskService.currentMasterSnapshotReady })
    }
}
