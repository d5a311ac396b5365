package com.selvero.xyxpos.core.base

import android.app.Application
import android.os.Looper
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.selvero.xyxpos.testing.composeTexts
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** Job 28 (UI base): a BaseActivity page starts and shows its ScreenContent inside the root content. */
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

    @After
    fun tearDown() {
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun thePageShowsItsScreenContent() {
        val activity = Robolectric.buildActivity(Page::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(composeTexts(activity).contains("Page body"))
    }
}
