/*
 * Tests two media pieces. The default ad playlist must hold exactly four bitmap drawables in a
 * fixed resource order. CoreVideoStartupTimeout must keep its startup generation for a repeated,
 * unforced source, and must move to a new generation with prepared reset when a start is forced.
 */
package com.selvero.xyxpos.core.media

import android.app.Application
import android.graphics.drawable.BitmapDrawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DefaultAdPlaylistTest {

    @Test
    fun theDefaultAdsAreFourDistinctImagesOfTheApp() {
        val resources = RuntimeEnvironment.getApplication().resources
        val names = CoreDefaultAdPlaylist.imageResIds.map { id ->
            assertTrue(resources.getDrawable(id, null) is BitmapDrawable)
            resources.getResourceEntryName(id)
        }
        assertEquals(listOf("core_default_ad_1", "core_default_ad_2", "core_default_ad_3", "core_default_ad_4"), names)
    }

    @Test
    fun aNewVideoSourceOrAForcedStartBeginsANewStartupGeneration() {
        val timeout = CoreVideoStartupTimeout()
        val first = timeout.observe(null, false)
        timeout.prepared = true
        // The same source, not forced, keeps the generation and its prepared state.
        assertEquals(first, timeout.observe(null, false))
        assertTrue(timeout.prepared)
        val forced = timeout.observe(null, true)
        // A forced start raises the generation by exactly one and clears prepared.
        assertEquals(first + 1, forced)
        assertEquals(false, timeout.prepared)
    }
}
