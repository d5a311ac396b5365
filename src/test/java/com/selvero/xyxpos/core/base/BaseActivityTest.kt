package com.selvero.xyxpos.core.base

import android.app.Application
import android.os.Looper
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.selvero.xyxpos.core.storage.CoreStorageSpaceMonitor
import com.selvero.xyxpos.core.storage.CoreStorageSpaceWarning
import com.selvero.xyxpos.testing.composeTexts
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** Job 28 (UI base): a BaseActivity page shows its ScreenContent, and its first composition runs the storage check. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
class BaseActivityTest {

    class Page : BaseActivity() {
        @Composable
        override fun ScreenContent() {
            Text("Page body")
        }
    }

    @Before
    fun allowTheCheck() {
        // The check runs at most once per 30 s; an earlier page in this JVM may have claimed it.
        CoreStorageSpaceMonitor::class.java.getDeclaredField("lastHealthCheckAtMillis")
            .apply { isAccessible = true }.setLong(CoreStorageSpaceMonitor, 0L)
    }

    @After
    fun tearDown() {
        CoreStorageSpaceMonitor._warningState.value = null
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun thePageShowsItsContentAndItsFirstCompositionClearsAStaleStorageWarning() {
        // A warning from earlier; the data partition of this machine has far more than 50 MB free.
        CoreStorageSpaceMonitor._warningState.value = CoreStorageSpaceWarning(1L, 1L, "earlier")
        val activity = Robolectric.buildActivity(Page::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(composeTexts(activity).contains("Page body"))
        assertNull(CoreStorageSpaceMonitor.warningState.value)
    }
}
