package com.selvero.xyxpos.core.customerdisplay

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.hjq.toast.Toaster
import com.selvero.xyxpos.core.app.CorePageTransitionGate
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.setting.SettingActivity
import com.selvero.xyxpos.testing.forgetOpenedDatabase
import com.selvero.xyxpos.testing.onBackgroundThread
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
import org.robolectric.shadows.ShadowDisplayManager
import java.time.Duration

/**
 * Job 14 from a POS page's start: once the page's first frame is drawn, the customer display opens
 * its presentation on the second screen and shows the idle ads; the page's end releases it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1280dp-h720dp-land")
@LooperMode(LooperMode.Mode.PAUSED)
class CustomerDisplayStartTest {
    /**
     * Set to null once the test closes the activity itself, so teardown does not close it a second
     * time.
     */
    private var controller: ActivityController<SettingActivity>? = null

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        // Unregisters the listener from the same manager that registered it, before both
        // references are cleared.
        CustomerDisplayManager.registeredDisplayManager?.unregisterDisplayListener(CustomerDisplayManager.displayListener)
        CustomerDisplayManager.registeredDisplayManager = null
        CustomerDisplayManager.displayListenerRegistered = false
        CustomerDisplayManager.displayMonitoringActive = false
        CustomerDisplayManager.ownerContextReference = null
        ShopInfoManager.boundShopIdProvider = null
        OrderSyncBridge.clearLocalRoleState()
        forgetOpenedDatabase()
    }

    @Test
    fun aPosPageOpensTheSecondScreenWithIdleAdsAndReleasesItAtItsEnd() {
        val app = RuntimeEnvironment.getApplication()
        ShopInfoManager.boundShopIdProvider = { 7L }
        // An earlier test's page jump leaves the gate blocked until a time of that test's clock (each test restarts it).
        CorePageTransitionGate.blockedUntilUptimeMillis.set(0L)
        // Initialises the toast library for the application before any page is built.
        Toaster.init(app)
        forgetOpenedDatabase()
        onBackgroundThread { CoreDatabaseManager.init(app) }
        // Adds a second 800x480 dp display; the returned id is what the presentation's display
        // must match.
        val secondScreen = ShadowDisplayManager.addDisplay("w800dp-h480dp")

        // A deep link into the general section of settings, the POS page started here.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("pos://setting:8686/setting?section=general"))
        controller = Robolectric.buildActivity(SettingActivity::class.java, intent).setup()
        val until = System.currentTimeMillis() + 8_000
        val decor = controller!!.get().window.decorView
        // Loops on the presentation's showing state; a presentation that is still null also keeps
        // the loop going.
        while (CustomerDisplayManager.presentation?.isShowing != true && System.currentTimeMillis() < until) {
            // A paused looper draws no frames: the page's first frame is drawn here, as the screen would.
            decor.viewTreeObserver.dispatchOnDraw()
            // Advances 20 ms of looper time on each pass, so delayed posts run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }

        val presentation = CustomerDisplayManager.presentation
        assertTrue(presentation?.isShowing == true)
        assertEquals(secondScreen, presentation!!.display.displayId)
        // AD mode shows that the idle ads were rendered rather than an order.
        assertEquals(CustomerDisplayMode.AD, CustomerDisplayManager.lastRenderedPayload.mode)

        // Ends the page through its full lifecycle, then idles so release work posted to the
        // looper runs before the check.
        controller!!.pause().stop().destroy()
        controller = null
        shadowOf(Looper.getMainLooper()).idle()
        // Null shows that the page's end released the presentation rather than only hiding it.
        assertNull(CustomerDisplayManager.presentation)
    }
}
