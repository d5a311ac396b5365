package com.selvero.xyxpos.core.ui.device

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import com.selvero.xyxpos.core.device.CoreMasterConnection
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import com.selvero.xyxpos.testing.composeTexts

/**
 * Job 28 (UI base): while the master connection is blocked, the host lays its overlay over the
 * page, showing the screen the application set in place of the default connection content.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
class CoreMasterConnectionHostTest {

    @After
    fun tearDown() {
        screen = null
        CoreMasterConnection.update(false, false, "", null, false)
        // Let Compose run the frame this schedules: a dispatch left queued at reset stalls the next test.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun blockedConnectionShowsTheApplicationScreenOverThePage() {
        screen = { isPos, _ -> Text("update screen pos=$isPos") }
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            Text("page")
            CoreMasterConnectionHost(activity, false)
        }
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        assertFalse(composeTexts(activity).any { it.startsWith("update screen") })

        CoreMasterConnection.update(true, true, "1.0.0", "1.0.0", true)
        looper.idle()
        looper.idle()
        assertTrue(composeTexts(activity).contains("update screen pos=true"))

        // Once the connection is no longer blocked the overlay leaves the window.
        CoreMasterConnection.update(false, true, "1.0.0", "1.0.0", true)
        looper.idle()
        looper.idle()
        assertFalse(composeTexts(activity).any { it.startsWith("update screen") })
    }
}
