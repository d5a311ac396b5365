/*
 * Checks that Glide, loading an image by URL, gets its bytes from RxJavaPlugins.open, and that
 * Glide.with returns GlideRequests. The test replaces open with a function that records each URL
 * and returns a small PNG. Teardown resets open, clears the disk cache and tears Glide down, so
 * the next test builds a new Glide instance.
 */
package com.selvero.xyxpos.ordersystem.device

import android.app.Application
import android.graphics.Bitmap
import android.os.Looper
import com.bumptech.glide.Glide
import com.selvero.xyxpos.core.download.RxJavaPlugins
import com.selvero.xyxpos.core.network.CorePublicResource
import com.selvero.xyxpos.testing.onBackgroundThread
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Job 16: Glide runs the app's module, so a URL image (a banner's) is fetched through the download
 * channel, from the shop's master first, and every request manager is the generated GlideRequests.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeviceResourceGlideModuleTest {
    @After
    fun tearDown() {
        RxJavaPlugins.open = null
        // Glide only allows clearDiskCache off the main thread.
        onBackgroundThread { Glide.get(RuntimeEnvironment.getApplication()).clearDiskCache() }
        Glide.tearDown()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aUrlImageComesFromTheMasterThroughTheDownloadChannel() {
        val app: Application = RuntimeEnvironment.getApplication()
        // A 3 by 2 PNG, so the size check shows that the decoded bitmap came from these bytes.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val asked = mutableListOf<String>()
        RxJavaPlugins.open = { url ->
            asked += url
            CorePublicResource(ByteArrayInputStream(png), png.size.toLong()) {}
        }

        val url = "https://media.example.com/menu/noodles.png"
        // submit().get() blocks, which Glide refuses on the main thread; the wait is capped at 10
        // seconds.
        val bitmap = onBackgroundThread {
            Glide.with(app).asBitmap().load(url).submit().get(10, TimeUnit.SECONDS)
        }

        assertEquals(3 to 2, bitmap.width to bitmap.height)
        // Exactly one fetch, made with the URL as given.
        assertEquals(listOf(url), asked)
        assertTrue(Glide.with(app) is GlideRequests)
    }
}
