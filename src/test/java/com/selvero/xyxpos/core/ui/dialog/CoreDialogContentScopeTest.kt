/*
 * Checks CoreDialogContentScope's scaling. Inside a 262 × 400 dp box, the scope provides
 * LocalComposeAutoSize and LocalComposeWindowMetrics to its content. The test captures both from
 * inside the content and compares them with the worked numbers.
 */
package com.selvero.xyxpos.core.ui.dialog

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.ui.adapt.ComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.ComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.LocalComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/**
 * The dialog content scope (activation panel, recovery window, login and server-address dialogs):
 * its content is scaled so the minimum content width plus both margins fills the box.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
class CoreDialogContentScopeTest {
    /**
     * The activity is kept in a field so tearDown can finish it.
     */
    private lateinit var activity: ComponentActivity

    @After
    fun tearDown() {
        // Finishing the activity and idling the looper disposes the composition, so nothing from
        // it carries into later tests.
        activity.finish()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun contentIsScaledToTheMinimumWidthAndMarginsOfATallBox() {
        var autoSize: ComposeAutoSize? = null
        var metrics: ComposeWindowMetrics? = null
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            // The box fixes the space the scope measures: 262 dp wide and 400 dp tall.
            Box(Modifier.size(262.dp, 400.dp)) {
                CoreDialogContentScope(460f, horizontalMarginDp = 32f) {
                    // Reads the locals inside the scope, so the test sees the values the scope
                    // itself provided.
                    autoSize = LocalComposeAutoSize.current
                    metrics = LocalComposeWindowMetrics.current
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle()

        // 262 / (2 × 32 + 460) = 0.5; the design width is 262 / 0.5 = 524.
        assertEquals(0.5f, autoSize!!.scaleFactor, 0.001f)
        // The screen width reported is the box width, not the device's.
        assertEquals(262f, autoSize!!.screenWidthDp, 0.5f)
        assertEquals(524f, autoSize!!.designWidthDp, 1f)
        // The window metrics give the box's unscaled size, 262 × 400 dp.
        assertEquals(262f, metrics!!.availableWidth.value, 0.5f)
        assertEquals(400f, metrics!!.availableHeight.value, 0.5f)
    }
}
