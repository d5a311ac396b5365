package com.selvero.xyxpos.core.ui.notice

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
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

    private fun texts(activity: ComponentActivity): List<String> {
        fun find(view: View): ViewRootForTest? {
            if (view is ViewRootForTest) return view
            if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))?.let { return it }
            return null
        }
        val root = find(activity.window.decorView) ?: return emptyList()
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.children.forEach(::walk)
        }
        walk(root.semanticsOwner.unmergedRootSemanticsNode)
        return out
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
            val want = texts(activity).contains("Network settings unavailable").not()
            while (System.currentTimeMillis() < deadline) {
                Thread.sleep(30)
                looper.idleFor(Duration.ofMillis(30))
                val now = texts(activity).contains("Network settings unavailable")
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
