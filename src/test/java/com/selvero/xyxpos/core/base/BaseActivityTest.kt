/*
 * Starts small concrete subclasses of BaseActivity and BasePosActivity under Robolectric and
 * checks four behaviours of the base pages. These are content rendering with a storage check in
 * the first composition, scanner key events turned into scan strings for registered listeners, a
 * recovery dialog opened from the top bar's status action, and a network chip that mirrors
 * connectivity state. Several singletons are changed directly, some through reflection on private
 * fields, and each test restores what it changed in its own finally block or in tearDown. The
 * settle helper advances the paused main looper in short steps, sleeping briefly for background
 * work and relaying out the Compose roots, until a condition holds or five seconds pass.
 */
package com.selvero.xyxpos.core.base

import android.app.Application
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.OrderReportQueue
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.input.CoreScannerInputListener
import com.selvero.xyxpos.core.input.CoreScannerInputManager
import com.selvero.xyxpos.core.network.CoreConnectivityMonitor
import com.selvero.xyxpos.core.network.CoreConnectivityState
import com.selvero.xyxpos.core.network.CoreInternetValidation
import com.selvero.xyxpos.core.network.CoreNetworkTransport
import com.selvero.xyxpos.core.storage.CoreStorageSpaceMonitor
import com.selvero.xyxpos.core.storage.CoreStorageSpaceWarning
import com.selvero.xyxpos.core.ui.topbar.PosTopBarAction
import com.selvero.xyxpos.core.ui.topbar.PosTopBarSharedStateStore
import com.selvero.xyxpos.core.ui.topbar.PosTopBarStatusUiState
import com.selvero.xyxpos.testing.composeNodes
import com.selvero.xyxpos.testing.composeRoots
import com.selvero.xyxpos.testing.forgetOpenedDatabase
import com.selvero.xyxpos.testing.onBackgroundThread
import java.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/**
 * Job 28 (UI base): a BaseActivity page shows its ScreenContent and its first composition runs the
 * storage check, and scanner keystrokes on it reach the scan listeners; a BasePosActivity page's top-bar recovery status opens the recovery-tasks dialog,
 * and its network chip follows the connectivity monitor.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1280dp-h720dp-land")
@LooperMode(LooperMode.Mode.PAUSED)
class BaseActivityTest {

    /**
     * A bare page with only its content, enough to exercise what BaseActivity adds around it.
     */
    class Page : BaseActivity() {
        @Composable
        override fun ScreenContent() {
            Text("Page body")
        }
    }

    /**
     * Staff authorisation and the account avatar are turned off, and every other slot is empty
     * except the body text the tests wait for.
     */
    class PosPage : BasePosActivity() {
        override val requiresStaffAuthorization = false
        override val topBarAccountAvatarVisible = false

        @Composable
        override fun OverlayContent() {
        }

        @Composable
        override fun PageContent() {
            Text("Pos body")
        }

        @Composable
        override fun TopBarLeadingContent() {
        }
    }

    /**
     * Every started activity is kept here so tearDown can close all of them.
     */
    private val controllers = mutableListOf<ActivityController<*>>()

    /**
     * Builds the activity, runs its full start lifecycle and records the controller before
     * returning the activity.
     */
    private fun <T : BaseActivity> start(type: Class<T>): T =
        Robolectric.buildActivity(type).setup().also { controllers += it }.get()

    @After
    fun tearDown() {
        // Pages are destroyed before the globals are reset; the idle at the end lets any work
        // posted during their end run now.
        controllers.forEach { it.pause().stop().destroy() }
        // Clears the warning through _warningState, the same flow the first test seeds.
        CoreStorageSpaceMonitor._warningState.value = null
        ShopInfoManager.boundShopIdProvider = null
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun thePageShowsItsContentAndItsFirstCompositionClearsAStaleStorageWarning() {
        // The check runs at most once per 30 s; an earlier page in this JVM may have claimed it.
        CoreStorageSpaceMonitor::class.java.getDeclaredField("lastHealthCheckAtMillis")
            .apply { isAccessible = true }.setLong(CoreStorageSpaceMonitor, 0L)
        // A warning from earlier; the data partition of this machine has far more than 50 MB free.
        CoreStorageSpaceMonitor._warningState.value = CoreStorageSpaceWarning(1L, 1L, "earlier")
        start(Page::class.java)
        // Waits until the warning is gone or 5 s pass; the assertions below then show which of the
        // two happened.
        settle { CoreStorageSpaceMonitor.warningState.value == null }
        assertTrue(texts().contains("Page body"))
        // Null means the check ran, found enough free space and replaced the seeded warning.
        assertNull(CoreStorageSpaceMonitor.warningState.value)
    }

    @Test
    fun scannerKeystrokesOnAPageReachTheScanListener() {
        val scans = mutableListOf<String>()
        // Collects each completed scan; here a scan ends with the Enter key.
        val listener = CoreScannerInputListener { scans += it }
        // Registered before the page starts and removed in finally, because the listener list is
        // shared by the whole process.
        CoreScannerInputManager.listeners.add(listener)
        try {
            val page = start(Page::class.java)
            // A hardware scanner (device 1) types 1, 2, 3 and Enter.
            for (code in listOf(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_ENTER)) {
                // The arguments are downTime, eventTime, action, key code, repeat, metaState,
                // deviceId 1 and scancode.
                page.dispatchKeyEvent(KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, code, 0, 0, 1, 0))
                page.dispatchKeyEvent(KeyEvent(0L, 0L, KeyEvent.ACTION_UP, code, 0, 0, 1, 0))
            }
            // The digits typed before Enter form one string, and the Enter key itself is not part
            // of it.
            assertEquals(listOf("123"), scans)
        } finally {
            CoreScannerInputManager.listeners.remove(listener)
        }
    }

    @Test
    fun theTopBarRecoveryStatusOpensTheRecoveryTasksDialog() {
        // Binds shop 7, the same id used below to open the report queue's preferences.
        ShopInfoManager.boundShopIdProvider = { 7L }
        forgetOpenedDatabase()
        onBackgroundThread { CoreDatabaseManager.init(RuntimeEnvironment.getApplication()) }
        // Seeds one pending order, A100, with a body and the error text the dialog should show;
        // commit writes synchronously, so the values are stored before the page starts.
        OrderReportQueue.preferences(RuntimeEnvironment.getApplication(), 7L).edit()
            .putStringSet("pending_ids", setOf("A100"))
            .putString("order_body_A100", "{}")
            .putString("order_error_A100", "timeout")
            .commit()
        val page = start(PosPage::class.java)
        settle { texts().contains("Pos body") }
        // Sends the status click the top bar would send on a tap, with the recovery status key.
        page.dispatchTopBarAction(PosTopBarAction.StatusClick(PosTopBarStatusUiState(statusKey = "recovery")))
        settle { texts().contains("A100") }
        assertTrue(texts().containsAll(listOf("Recovery", "A100", "timeout")))
        // Removes the seeded order so the queue is empty for later tests.
        OrderReportQueue.remove(listOf("A100"))
    }

    @Test
    fun theTopBarNetworkChipFollowsTheConnectivityMonitor() {
        @Suppress("UNCHECKED_CAST")
        val monitor = CoreConnectivityMonitor::class.java.getDeclaredField("_state")
            .apply { isAccessible = true }.get(CoreConnectivityMonitor) as MutableStateFlow<CoreConnectivityState>
        // Both the monitor state and the shared top-bar state outlive this test, so they are saved
        // here and restored in finally.
        val before = monitor.value
        val topBarBefore = PosTopBarSharedStateStore.state.value
        try {
            // Set before the page starts, so the chip's first rendering already reads
            // disconnected.
            monitor.value = CoreConnectivityState(connected = false)
            start(PosPage::class.java)
            settle { descriptions().contains("Network disconnected") }
            assertTrue(descriptions().contains("Network disconnected"))
            // A validated Ethernet connection; the chip's description is expected to change
            // without restarting the page.
            monitor.value = CoreConnectivityState(true, CoreNetworkTransport.ETHERNET, CoreInternetValidation.VALIDATED)
            settle { descriptions().contains("Network connected") }
            assertTrue(descriptions().contains("Network connected"))
        } finally {
            monitor.value = before
            PosTopBarSharedStateStore.update { topBarBefore }
        }
    }

    /**
     * Flattens the content descriptions of every node, which is where the chip's status text is
     * exposed.
     */
    private fun descriptions(): List<String> = composeNodes().flatMap { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }

    /** Runs frames and background work until [done] (5 s at most), then lays every Compose root out. */
    private fun settle(done: () -> Boolean) {
        // A wall-clock limit, separate from the looper's own clock that idleFor advances.
        val until = System.currentTimeMillis() + 5000
        do {
            // Each round advances 200 ms of looper time (10 x 20 ms) and sleeps 50 ms of real time
            // (10 x 5 ms).
            repeat(10) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                Thread.sleep(5)
            }
            // Layout runs after the frames, so the semantics read by done() and by the assertions
            // are current.
            composeRoots().forEach { it.measureAndLayoutForTest() }
        } while (!done() && System.currentTimeMillis() < until)
    }

    /**
     * Every text string of every node, across all Compose roots.
     */
    private fun texts(): List<String> = composeNodes().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
}
