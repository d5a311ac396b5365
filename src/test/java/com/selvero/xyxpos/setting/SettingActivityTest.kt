package com.selvero.xyxpos.setting

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.hjq.toast.Toaster
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.setting.bean.SettingShopDevicePageUiState
import com.selvero.xyxpos.setting.bean.SettingShopDeviceUiState
import com.selvero.xyxpos.testing.composeTexts
import com.selvero.xyxpos.testing.forgetOpenedDatabase
import com.selvero.xyxpos.testing.onBackgroundThread
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** Job 17: the settings page opened by its route shows each section and acts on its rows. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1280dp-h720dp-land")
@LooperMode(LooperMode.Mode.PAUSED)
class SettingActivityTest {
    private var controller: ActivityController<SettingActivity>? = null

    @Before
    fun bindShop() {
        ShopInfoManager.boundShopIdProvider = { 7L }
        Toaster.init(RuntimeEnvironment.getApplication())
        forgetOpenedDatabase()
        onBackgroundThread { CoreDatabaseManager.init(RuntimeEnvironment.getApplication()) }
    }

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        ShopInfoManager.boundShopIdProvider = null
        SettingShopDeviceRepository.cachedDevices = null
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun deviceSectionListsTheShopDevicesAndOffersMasterSwitchAndUnbind() {
        val activity = open("device")
        val host = SettingShopDeviceUiState("Front POS", "SN-1", "10.0.0.2", "Online", true, "POS", "Primary", 1L, "SN-1", "CASHIER", isHost = true, isCurrentDevice = true)
        val slave = SettingShopDeviceUiState("Bar POS", "SN-2", "10.0.0.3", "Online", true, "POS", "Secondary", 2L, "SN-2", "CASHIER", canSetMaster = true, showSetMaster = true)
        activity.shopDevicePageUiState = SettingShopDevicePageUiState(devices = listOf(host, slave))
        settle(activity)

        val texts = composeTexts(activity)
        assertTrue(texts.containsAll(listOf("Equipment", "Refresh", "Front POS", "SN-1", "Bar POS", "SN-2")))
        // Only the secondary device offers to become primary; both can be unbound.
        assertEquals(1, texts.count { it == "Make primary" })
        assertEquals(2, texts.count { it == "Device unbind" })

        click(activity, "Make primary")
        assertEquals(slave, activity.shopDeviceMasterSwitchTarget)
        activity.shopDeviceMasterSwitchTarget = null
        settle(activity)
        click(activity, "Device unbind", index = 1)
        assertEquals(slave, activity.shopDeviceDeleteTarget)
    }

    private fun open(section: String): SettingActivity {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("pos://setting:8686/setting?section=$section"))
        controller = Robolectric.buildActivity(SettingActivity::class.java, intent).setup()
        return controller!!.get().also { settle(it) }
    }

    /** Runs frames and background work, then lays the Compose roots out (a paused looper does not). */
    private fun settle(activity: SettingActivity) {
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
        roots(activity).forEach { it.measureAndLayoutForTest() }
    }

    private fun roots(activity: SettingActivity): List<ViewRootForTest> {
        val roots = mutableListOf<ViewRootForTest>()
        fun find(view: View) {
            if (view is ViewRootForTest) roots += view
            if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))
        }
        find(activity.window.decorView)
        return roots
    }

    /** Taps the nearest clickable node above the [index]-th node showing [text]. */
    private fun click(activity: SettingActivity, text: String, index: Int = 0) {
        val found = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            if (node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true) found += node
            node.children.forEach(::walk)
        }
        roots(activity).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        var node: SemanticsNode? = found[index]
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        settle(activity)
    }
}
