/*
 * Checks that Toaster shows each toast once the paused main looper has run for 150 ms. Short text
 * gets the short duration and longer text the long one, and every shown text passes through the
 * interceptor, which returns false here while the toasts still appear.
 */
package com.hjq.toast

import android.app.Application
import android.os.Looper
import android.widget.Toast
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ToasterTest {
    @Test
    fun aToastShowsAfterItsDelayLongerForLongTextAndPassesTheInterceptor() {
        val seen = mutableListOf<Any?>()
        Toaster.init(ApplicationProvider.getApplicationContext())
        // Records each text in call order, and the last assertion compares this list with both
        // shown strings.
        Toaster.setInterceptor { params -> seen += params.text; false }

        Toaster.show("Saved")
        // Advancing the main looper by 150 ms is what lets the pending show run; without it no
        // toast would be recorded yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().duration)

        // More than 20 characters are shown for the long duration.
        Toaster.show("The printer is offline, check its cable")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
        // "Saved" has 5 characters and the second text has 39, so the test covers both sides of
        // the 20-character limit.
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
        assertEquals(listOf<Any?>("Saved", "The printer is offline, check its cable"), seen)
    }
}
