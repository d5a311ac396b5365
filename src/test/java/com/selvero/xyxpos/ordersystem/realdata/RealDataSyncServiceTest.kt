/*
 * Runs RealDataSyncService against a local ShopBackendStub server. A real database, network config
 * and ready sync manager are wired into process-wide statics in setUp and undone in tearDown. Two
 * tests queue work through ManualStoreConfigurationSync, then call the service's onHandleWork
 * directly. They pump the main looper until a finished broadcast arrives, and every REAL_DATA_SYNC
 * intent is recorded along the way. Assertions read broadcast extras, DAO rows for shop 7 and the
 * requests the server received. The third test ends a run as failed before any task reports.
 */
package com.selvero.xyxpos.ordersystem.realdata

import android.app.Application
import android.app.job.JobScheduler
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.core.app.JobIntentService
import backend.ShopBackendStub
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.realdata.StoreConfigurationSyncProgress
import com.selvero.xyxpos.core.data.realdata.StoreConfigurationSyncStatus
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.shop.ShopRuntimeConfigManager
import com.selvero.xyxpos.core.network.BaseApiService
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.CoreNetworkConfig
import com.selvero.xyxpos.core.network.PosNetworkConfig
import com.selvero.xyxpos.core.util.ADManagerUtil
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.XLog
import com.selvero.xyxpos.sync.core.BusinessDataTransportSecurity
import com.selvero.xyxpos.sync.core.LanMessageCodec
import com.selvero.xyxpos.sync.core.LanSyncLocator
import com.selvero.xyxpos.sync.core.LanSyncTransport
import com.selvero.xyxpos.sync.model.LanSyncConfig
import com.selvero.xyxpos.sync.model.SyncChannelType
import com.selvero.xyxpos.sync.model.SyncDeviceProfile
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncRoleDecision
import com.selvero.xyxpos.sync.model.SyncRoleDecisionReason
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.testing.forgetOpenedDatabase
import com.selvero.xyxpos.testing.onBackgroundThread
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Job 6: an independent ad display queues its startup master-data refresh; RealDataSyncService
 * downloads the advertisement settings from the backend into the database and broadcasts the
 * task's progress and the run's result.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RealDataSyncServiceTest {
    /**
     * Local HTTP server whose routes each test fills with put; it is closed in tearDown.
     */
    private val backend = ShopBackendStub()
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Every intent the receiver gets, in arrival order; the stage-order assertion depends on that
     * order.
     */
    private val broadcasts = mutableListOf<Intent>()
    /**
     * Registered in setUp for the REAL_DATA_SYNC action and unregistered in tearDown.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            broadcasts += intent
        }
    }

    @Before
    fun setUp() {
        // JobIntentService keeps one work enqueuer per service, bound to the JobScheduler of its first
        // use; each test's sandbox has a new JobScheduler.
        (JobIntentService::class.java.getDeclaredField("sClassWorkEnqueuer").apply { isAccessible = true }
            .get(null) as HashMap<*, *>).clear()
        forgetOpenedDatabase()
        // Database init here, and the DAO calls later, run through onBackgroundThread rather than
        // on the test thread.
        onBackgroundThread { CoreDatabaseManager.init(app) }
        ShopInfoManager.boundShopIdProvider = { 7L }
        // The server treats AD-1 as bound to shop 7 under the name Entrance, which matches the
        // profile built below.
        backend.bindDevice("AD-1", 7L, "Entrance")
        // Holds the access token; it stays null until tokenRefreshProvider stores one.
        var token: String? = null
        PosNetworkConfig.baseUrlOverride = backend.baseUrl()
        // A token refresh asks the server for AD-1's active status and keeps its access_token,
        // which accessTokenProvider then returns.
        CoreNetwork.defaultConfig = CoreNetworkConfig(
            defaultBaseUrl = PosNetworkConfig.defaultBaseUrl(),
            accessTokenProvider = { token },
            tokenRefreshProvider = {
                CoreNetwork.createService(BaseApiService::class.java).checkDeviceActiveStatus("AD-1")
                    .blockingFirst().getString("access_token").also { token = it }
            },
        )
        // Cleared so Retrofit services are built again from the config just set.
        CoreNetwork.retrofitCache.clear()
        // The running sync manager of an ad display: it elects no master and is ready at once.
        val shopToken = ShopDataScope.captureToken()
        // Loopback LAN config; the locator below lists no peers and refuses subnet probing.
        val config = LanSyncConfig(0, 0, "127.0.0.1")
        val manager = MasterSlaveSyncManager(
            LanSyncLocator(config, { emptyList() }, allowSubnetProbe = { false }),
            LanSyncTransport(config),
            LanMessageCodec,
            { BusinessDataTransportSecurity() },
            { BusinessDataTransportSecurity() },
        )
        val profile = SyncDeviceProfile(
            sn = "AD-1", shopId = 7L, displayName = "Entrance", deviceType = SyncDeviceType.AD_DISPLAY,
            capabilities = emptySet(), businessProtocolVersion = XLog.BUSINESS_PROTOCOL_VERSION, appVersion = "1.0",
        ).copy(isHost = false)
        // The decision is set directly, with reason INDEPENDENT_AD_DISPLAY and both flags true,
        // rather than produced by the manager.
        manager.latestRoleDecision = SyncRoleDecision(
            profile, emptyList(), null, SyncChannelType.LAN, SyncRoleDecisionReason.INDEPENDENT_AD_DISPLAY, true, true,
        )
        // Published together with the token's shop id and generation, so all three agree with the
        // binding captured above.
        OrderSyncTaskService.syncManager = manager
        OrderSyncTaskService.syncManagerShopId = shopToken.shopId
        OrderSyncTaskService.syncManagerBindingGeneration = shopToken.generation
        // With RECEIVER_NOT_EXPORTED, only broadcasts from this app reach the receiver.
        app.registerReceiver(receiver, IntentFilter("com.selvero.xyxpos.action.REAL_DATA_SYNC"), Context.RECEIVER_NOT_EXPORTED)
    }

    @After
    fun tearDown() {
        app.unregisterReceiver(receiver)
        // The process-wide ad cache goes back to an empty shop, as later tests expect.
        onBackgroundThread {
            val database = CoreDatabaseManager.getDatabase()
            // Rows are deleted before refreshCache, so the cache is rebuilt from empty tables.
            database.adMaterialDao().deleteAllForShop(7L)
            database.adPlanDao().deleteAllForShop(7L)
            ADManagerUtil.refreshCache(database, 7L)
        }
        // Each static set in setUp is reset in turn.
        OrderSyncTaskService.syncManager = null
        OrderSyncTaskService.syncManagerShopId = null
        OrderSyncTaskService.syncManagerBindingGeneration = null
        ShopInfoManager.boundShopIdProvider = null
        PosNetworkConfig.baseUrlOverride = null
        CoreNetwork.defaultConfig = CoreNetworkConfig()
        CoreNetwork.retrofitCache.clear()
        backend.close()
        // Runs main-looper work the test left behind before the database handle is forgotten.
        shadowOf(Looper.getMainLooper()).idle()
        forgetOpenedDatabase()
    }

    @Test
    fun theStartupRefreshDownloadsTheAdSettingsIntoTheDatabaseAndBroadcastsProgress() {
        // One plan and one material make up the row count of 2 asserted below.
        backend.put(
            "/organize/rest/shopInfo/ad/getAdInfoVO",
            JSON.parseObject(
                """{"adPlans":[{"id":11,"planName":"Lunch","targetSrc":"AD-1","status":true,"publish":true}],
                   "adMaterials":[{"id":21,"planId":11,"name":"Noodles","type":"image","url":"http://127.0.0.1/a.png","sortOrder":1}]}""",
            ),
        )

        // As the startup data channel queues it: every task, trigger app_start.
        val requestId = runRefresh(emptyList())
        // The finished broadcast carries the request id chosen in runRefresh.
        assertEquals(requestId, broadcasts.single { it.getStringExtra("extra_stage") == "finished" }.getStringExtra("extra_request_id"))
        val result = broadcasts.single { it.getStringExtra("extra_stage") == "task_result" }
        assertEquals(RealDataSyncTask.AD_SETTING.name, result.getStringExtra("extra_task_name"))
        assertEquals("SUCCEEDED", result.getStringExtra("extra_status"))
        assertEquals(2, result.getIntExtra("extra_row_count", -1))
        // For a single task the stages arrive as started, result, finished, and nothing else is
        // sent on the action.
        assertEquals(listOf("task_started", "task_result", "finished"), broadcasts.map { it.getStringExtra("extra_stage") })

        val database = CoreDatabaseManager.getDatabase()
        // Both DAO reads are filtered by shop 7.
        val (plans, materials) = onBackgroundThread { database.adPlanDao().getAll(7L) to database.adMaterialDao().getAll(7L) }
        assertEquals(listOf(11L to "Lunch"), plans.map { it.id to it.planName })
        // Material 21 is linked to plan 11 and stored with deptId 7, the bound shop.
        assertEquals(listOf(Triple(21L, 11L, 7L)), materials.map { Triple(it.id, it.planId, it.deptId) })
        assertTrue(backend.requests().any { it.path == "/organize/rest/shopInfo/ad/getAdInfoVO" })
    }

    @Test
    fun aChangedSettlementTaskAlsoRefreshesTheSettlementConfig() {
        backend.put("/pay/rest/app/pay/listByShopId", JSON.parseArray("[]"))
        // Read before the run, so the +1 below measures only this run.
        val settlementRevision = ShopRuntimeConfigManager.settlementConfigRevision.get()

        runRefresh(listOf(RealDataSyncTask.PAYMENT_SETTING))

        val result = broadcasts.single { it.getStringExtra("extra_stage") == "task_result" }
        assertEquals(RealDataSyncTask.PAYMENT_SETTING.name, result.getStringExtra("extra_task_name"))
        assertEquals(settlementRevision + 1, ShopRuntimeConfigManager.settlementConfigRevision.get())
    }

    @Test
    fun aRunThatFailsBeforeReportingATaskEndsItsWaitingTasksFailed() {
        // Captured on the test thread, then used on the waiter thread.
        val origin = ManualStoreConfigurationSync.capture(EmptyCoroutineContext)
        val progress = CopyOnWriteArrayList<StoreConfigurationSyncProgress>()
        // awaitHostRefresh blocks, so it runs on its own thread while this thread pumps the main
        // looper.
        val waiter = thread {
            runBlocking {
                // The last lambda receives the request id; here it ends the run with success false
                // and message failed, without starting the service.
                ManualStoreConfigurationSync.awaitHostRefresh(app, listOf(RealDataSyncTask.AD_SETTING), {}, { progress += it }) { requestId ->
                    // The run's failure action publishes its end before any task result.
                    MasterDataRefreshExecution.finishRun(app, RxJavaPlugins.capture(origin, requestId), "serving_master", false, "failed")
                }
            }
        }
        // Pumps the main looper and joins the waiter in 20 ms steps, for up to 10 seconds.
        val deadline = System.currentTimeMillis() + 10_000
        while (waiter.isAlive && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            waiter.join(20)
        }
        // AD_SETTING never reported a result, so it is published exactly once, as FAILED.
        assertEquals(listOf(StoreConfigurationSyncProgress(RealDataSyncTask.AD_SETTING, StoreConfigurationSyncStatus.FAILED)), progress)
    }

    /** Queues a refresh of [tasks] as the startup data channel does, runs the service's work and waits for its end. */
    private fun runRefresh(tasks: List<RealDataSyncTask>): String {
        // A fresh id per call ties the finished broadcast to this run.
        val requestId = UUID.randomUUID().toString()
        val origin = ManualStoreConfigurationSync.capture(EmptyCoroutineContext)
        assertTrue(ManualStoreConfigurationSync.enqueueCaptured(app, tasks, "app_start", origin, requestId))
        val jobs = app.getSystemService(JobScheduler::class.java)
        // A pending job with this id shows that the enqueue reached JobScheduler.
        assertNotNull(jobs!!.getPendingJob(5395268))

        // The job's work, as enqueueCaptured wrote it, handed to the service.
        val work = Intent(app, RealDataSyncService::class.java)
        // The extras are rebuilt to match what enqueueCaptured wrote: origin and request id,
        // trigger, and task names.
        RxJavaPlugins.capture(origin, requestId).writeTo(work)
        work.putExtra("extra_trigger", "app_start")
        work.putStringArrayListExtra("extra_task_names", ArrayList(tasks.map { it.name }))
        val service = Robolectric.setupService(RealDataSyncService::class.java)
        // onHandleWork is protected in JobIntentService, so reflection opens it; the call runs on
        // the test thread.
        RealDataSyncService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java).apply { isAccessible = true }
            .invoke(service, work)

        val deadline = System.currentTimeMillis() + 10_000
        // Idles the main looper every 20 ms until a finished stage appears or 10 seconds pass.
        while (broadcasts.none { it.getStringExtra("extra_stage") == "finished" } && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val finished = broadcasts.single { it.getStringExtra("extra_stage") == "finished" }
        // If success is false, the run's message becomes the assertion text.
        assertTrue(finished.getStringExtra("extra_message"), finished.getBooleanExtra("extra_success", false))
        return requestId
    }
}
