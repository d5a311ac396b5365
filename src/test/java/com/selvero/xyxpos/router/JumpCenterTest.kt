/*
 * Tests JumpCenter routing under Robolectric. They cover the settings URI builder, a dispatch that
 * starts a package-bound view intent, a repeat dispatch dropped within the debounce, and the
 * result for a route no activity handles.
 */
package com.selvero.xyxpos.router

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class JumpCenterTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A plain resumed Activity is the start context; Robolectric records the intents it starts
     * instead of launching them.
     */
    private val page: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun settingRouteStartsActivityOnceWithinDebounce() {
        val uri = JumpCenter.settingActivityUri("printer")
        assertEquals("pos://setting:8686/setting?section=printer", uri.toString())
        val bundle = Bundle().apply { putString("from", "test") }

        // The started intent carries the URI as data, the VIEW action, this app's package and the
        // bundle's extras.
        assertEquals(JumpDispatchResult.STARTED, JumpCenter.dispatch(page, uri, bundle))
        val started = shadowOf(page).nextStartedActivity
        assertEquals(uri, started.data)
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(page.packageName, started.`package`)
        assertEquals("test", started.getStringExtra("from"))

        // The same URI with an equal copy of the bundle, sent at once, is dropped. jump reports
        // that as null, and no second activity is recorded.
        assertEquals(JumpDispatchResult.DUPLICATE_IGNORED, JumpCenter.dispatch(page, uri, Bundle(bundle)))
        assertNull(JumpCenter.jump(page, uri, bundle))
        assertNull(shadowOf(page).nextStartedActivity)
    }

    @Test
    fun unknownRouteIsReportedAndRetryIsNotSwallowed() {
        // With checkActivities on, Robolectric throws for an intent no activity resolves, so this
        // route reports not found.
        shadowOf(app).checkActivities(true)
        val uri = Uri.parse("pos://self_setting:8686/self_setting")
        assertEquals(JumpDispatchResult.ROUTE_NOT_FOUND, JumpCenter.dispatch(page, uri, null))
        // Right after the failed dispatch, jump still returns the error rather than null, so a
        // failed route does not count toward the debounce.
        assertEquals("route not found", JumpCenter.jump(page, uri, null))
    }
}
