package com.selvero.xyxpos.ordersystem

import android.content.Intent
import android.database.sqlite.SQLiteFullException
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.hjq.toast.Toaster
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.language.LocaleStore
import com.selvero.xyxpos.core.log.CoreErrorLogStore
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.speech.AruzeSpeechManager
import com.selvero.xyxpos.core.storage.CoreStorageSpaceMonitor
import com.selvero.xyxpos.core.sysapi.SysApiManager
import com.selvero.xyxpos.core.ui.card.AppCardBackgroundStore
import com.selvero.xyxpos.core.ui.font.AppFontScaleStore
import com.selvero.xyxpos.core.update.CoreAppUpdateMonitor
import com.selvero.xyxpos.sync.metrics.LanLinkHealthMetrics
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.pickup.PickupSync
import java.io.File
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.ordersystem.activation.ActivationActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The application's start (job 1). The start leaves process-wide hooks on the project's objects
 * (sync bridge ports, pickup and dining-queue handlers, background loops): the empty extra
 * instrumented package gives this class a Robolectric sandbox of its own, so those objects are other
 * copies than the ones the rest of the suite uses. The crash handler is JVM-wide: a device always has
 * one before the app's (Android's), so one stands here too, and the teardown puts it back.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = PosApplication::class, instrumentedPackages = ["com.selvero.xyxpos.ordersystem.startsandbox"])
class PosApplicationStartTest {
    companion object {
        private val systemHandler = Thread.UncaughtExceptionHandler { _, e -> e.printStackTrace() }
        private var originalHandler: Thread.UncaughtExceptionHandler? = null

        @JvmStatic
        @BeforeClass
        fun installSystemHandler() {
            originalHandler = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler(systemHandler)
        }

        @JvmStatic
        @AfterClass
        fun restoreHandler() = Thread.setDefaultUncaughtExceptionHandler(originalHandler)
    }

    @After
    fun undoStart() {
        Thread.setDefaultUncaughtExceptionHandler(systemHandler)
        // The once-only setups run again on the next start, with that test's files.
        CoreLogger.initialized = false
        CoreErrorLogStore.initialized = false
        AppFontScaleStore.sharedPreferences = null
        AppCardBackgroundStore.sharedPreferences = null
        val app = ApplicationProvider.getApplicationContext<PosApplication>()
        // The loops the start launched end here; a later start in this sandbox finds them started.
        listOf(app.applicationScope, OrderSyncTaskService.scope, PickupSync.scope, CoreAppUpdateMonitor.scope)
            .forEach { it.cancel() }
        LanLinkHealthMetrics.writer.shutdownNow()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startRunsEveryStep() {
        val app = ApplicationProvider.getApplicationContext<PosApplication>()
        shadowOf(Looper.getMainLooper()).idle()
        // Saved language: read from the app's own preferences, English by default.
        assertEquals("order_system_language", LocaleStore.sSharedPreferencesName)
        assertEquals("en", app.resources.configuration.locales[0].language)
        // xLog file logs and the uncaught-error store (chained to the system's handler).
        assertTrue(CoreLogger.initialized)
        CoreLogger.d("StartTest", "line")
        assertTrue(File(app.filesDir, "xlog").list()!!.isNotEmpty())
        assertTrue(CoreErrorLogStore.initialized)
        assertSame(systemHandler, CoreErrorLogStore.previousHandler)
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() !== systemHandler)
        assertSame(app.applicationContext, CoreDatabaseManager.applicationContext)
        // System API bound, Toaster, font and card preferences.
        assertTrue(SysApiManager.instance!!.shouldStayBound)
        assertSame(app, Toaster.sApplication)
        assertNotNull(AppFontScaleStore.sharedPreferences)
        assertNotNull(AppCardBackgroundStore.sharedPreferences)
        // Sync bridge and business-message handlers.
        assertNotNull(OrderSyncBridge.dispatcher)
        val handlers = OrderSyncTaskService.businessMessageManager.handlers
        assertTrue(handlers[BusinessMessageType.BUSINESS_DATA_RESET]!!.contains(BusinessDataResetHandler))
        assertTrue(handlers.containsKey(BusinessMessageType.DEVICE_LIST_CHANGED))
        assertTrue(handlers.containsKey(BusinessMessageType.PICKUP_CALL))
        // Speech init runs on the startup IO scope.
        val deadline = System.currentTimeMillis() + 5_000
        while (!AruzeSpeechManager.initialized && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(AruzeSpeechManager.initialized)
        // Status bar hidden by broadcast.
        val hide = shadowOf(app).broadcastIntents.single { it.action == app.judgeNavigation }
        assertEquals(app.hideExtra, hide.getStringExtra(app.showExtraName))
    }

    @Test
    fun aFailedStartupStepStopsTheStartUnlessTheDiskIsFull() {
        val app = ApplicationProvider.getApplicationContext<PosApplication>()
        app.runStartupStep("open database") { throw SQLiteFullException("database or disk is full") }
        assertEquals("startup_step_open database", CoreStorageSpaceMonitor.warningState.value!!.reason)
        assertThrows(IllegalStateException::class.java) {
            app.runStartupStep("init network") { throw IllegalStateException("no base url") }
        }
    }

    @Test
    fun aDeviceTheBackendUnboundLeavesForTheActivationScreen() {
        // Job 4: the steps run off the main thread and post their screen work to it.
        val app = ApplicationProvider.getApplicationContext<PosApplication>()
        shadowOf(Looper.getMainLooper()).idle()
        while (shadowOf(app).nextStartedActivity != null) Unit
        val leave = CoroutineScope(Dispatchers.IO).launch {
            app.leaveAuthoritativelyBlockedDevice(true, ShopDataScope.bindingGenerationState.value)
        }
        val deadline = System.currentTimeMillis() + 5_000
        while (!leave.isCompleted && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(leave.isCompleted)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(ActivationActivity::class.java.name, started.component!!.className)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }
}
