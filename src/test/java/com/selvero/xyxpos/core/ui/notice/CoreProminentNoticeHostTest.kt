package com.selvero.xyxpos.core.ui.notice

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import java.time.Duration
import com.selvero.xyxpos.testing.composeTexts

/** Job 28 (UI base): a notice shows on the active page's host and goes after its duration. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
class CoreProminentNoticeHostTest {

    @After
    fun tearDown() {
        CoreProminentNoticeManager.deactivateHost("page")
        CoreProminentNoticeManager.mutableNoticeState.value = null
        // Let Compose run the frame this schedules: a dispatch left queued at reset stalls the next test.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun noticeShowsOnTheActiveHostThenClears() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { CoreProminentNoticeHost("page") }
        CoreProminentNoticeManager.activateHost("page")
        CoreProminentNoticeManager.showWarning("  Network settings unavailable ")
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()

        // The effect's delays run in real time: wait (bounded) for each state.
        fun shown(): Boolean {
            val deadline = System.currentTimeMillis() + 10_000
            val want = composeTexts(activity).contains("Network settings unavailable").not()
            while (System.currentTimeMillis() < deadline) {
                Thread.sleep(30)
                looper.idleFor(Duration.ofMillis(30))
                val now = composeTexts(activity).contains("Network settings unavailable")
                if (now == want) return now
            }
            return !want
        }
        // The notice appears after its short entry delay.
        assertTrue(shown())

        // After its duration it is cleared from the manager and leaves the screen.
        assertFalse(shown())
        assertNull(CoreProminentNoticeManager.noticeState.value)
    }
}
