/*
 * Checks that the composable image paints a loaded drawable over its solid background colour. The
 * test composes CoreGlideDrawableImage at 40 dp with an android.resource URI and a red background.
 * In a loop it advances the paused main looper, sleeps for real time, and renders the Compose root
 * into a bitmap. It stops once the sampled pixel is neither red nor fully transparent, or when
 * eight seconds are up, and asserts on the last sample.
 */
package com.selvero.xyxpos.core.ui.image

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.ordersystem.advertisement.R
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

/**
 * The dining-queue illustration's image (job 13): Glide loads an android.resource URI through the
 * composable's target into its drawing state, and the canvas draws it in place of the background.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CoreGlideDrawableImageTest {
    /**
     * Nullable so tearDown does nothing when the test failed before building the activity.
     */
    private var controller: ActivityController<ComponentActivity>? = null

    @After
    fun tearDown() {
        // Runs the activity back down its lifecycle in order: pause, stop, destroy.
        controller?.pause()?.stop()?.destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theLoadedDrawableIsDrawnOverTheBackground() {
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller!!.get()
        activity.setContent {
            CoreGlideDrawableImage(
                "android.resource://${activity.packageName}/${R.drawable.bg_base}",
                Modifier.size(40.dp),
                null,
                Color.Red,
            )
        }
        val view = activity.window.decorView
        fun centre(): Int {
            // Looked up again on each sample; the !! fails the test if no ViewRootForTest is under
            // the decor view.
            val root = findRoot(view)!!
            // Applies pending measure and layout so the draw below shows the latest state.
            root.measureAndLayoutForTest()
            val content = root as View
            val bitmap = Bitmap.createBitmap(content.width, content.height, Bitmap.Config.ARGB_8888)
            content.draw(Canvas(bitmap))
            // Samples the single pixel at (5, 5) of the rendered root.
            return bitmap.getPixel(5, 5)
        }
        // Deadline of 8000 ms of wall-clock time.
        val until = System.currentTimeMillis() + 8000
        var pixel: Int
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
            pixel = centre()
        } while ((pixel == android.graphics.Color.RED || pixel == 0) && System.currentTimeMillis() < until)
        // Alpha 0xFF: the sampled pixel is fully opaque.
        assertEquals(0xFF, android.graphics.Color.alpha(pixel))
        // Not red, so something other than the background was painted there.
        assertNotEquals(android.graphics.Color.RED, pixel)
    }

    private fun findRoot(view: View): ViewRootForTest? {
        if (view is ViewRootForTest) return view
        // Depth-first: returns the first ViewRootForTest found, searching each child's subtree in
        // order.
        if (view is android.view.ViewGroup) for (i in 0 until view.childCount) findRoot(view.getChildAt(i))?.let { return it }
        return null
    }
}
