/*
 * Renders the pickup board for a snapshot and checks which orders it lists and how a pickup call
 * appears over it. The test publishes a three-order snapshot to PickupRuntime, composes
 * PickupBoard with that snapshot and a 10-minute screen config, and reads the visible texts after
 * idling the paused looper. It then sends the same call to PickupRuntime twice and counts how
 * often the order number appears. tearDown publishes an empty PickupSnapshot so the runtime's
 * state does not carry into other tests.
 */
package com.selvero.xyxpos.core.ui.pickup

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.core.pickup.PickupCall
import com.selvero.xyxpos.core.pickup.PickupFact
import com.selvero.xyxpos.core.pickup.PickupLayout
import com.selvero.xyxpos.core.pickup.PickupOrder
import com.selvero.xyxpos.core.pickup.PickupRuntime
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.pickup.PickupSnapshot
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import com.selvero.xyxpos.testing.composeTexts

/**
 * Job 12 (pickup calls) on the ad home's pickup board: preparing and ready orders in their
 * columns, a ready order past the screen's display minutes gone, and a call for the shop shown
 * once over the board even when it arrives twice.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
class PickupBoardTest {

    @After
    fun tearDown() {
        // An empty snapshot clears what this test published.
        PickupRuntime.publish(PickupSnapshot())
    }

    /**
     * Builds an order for shop 7 created one minute before readyAt; every other field gets a fixed
     * value.
     */
    private fun order(id: Long, takeNo: String, ready: Boolean, readyAt: Long) = PickupOrder(
        orderId = id, takeNo = takeNo, orderType = "TAKE_OUT", createdAt = readyAt - 60_000L,
        ready = ready, readyAt = readyAt, dishes = emptyList(), fact = PickupFact(shopId = 7L, orderId = id),
        completedDishes = 0, hasKitchenState = false, lastKitchenCompletionAt = 0L,
        manualReadyAllowed = false, completionEventKey = "", orderSource = null, splitSequence = 0,
        deskName = null, orderSn = null,
    )

    @Test
    fun boardShowsColumnsAndOneReminderPerCall() {
        // Taken once so the 1-minute and 20-minute ages below are measured from the same instant.
        val now = System.currentTimeMillis()
        val snapshot = PickupSnapshot(
            shopId = 7L,
            orders = listOf(
                order(1L, "A101", ready = false, readyAt = 0L),
                order(2L, "A102", ready = true, readyAt = now - 60_000L),
                // Ready 20 minutes ago: past the screen's 10 display minutes.
                order(3L, "A103", ready = true, readyAt = now - 20 * 60_000L),
            ),
        )
        // Published to the runtime as well as passed to PickupBoard directly below.
        PickupRuntime.publish(snapshot)
        // displayMinutes = 10 is the cutoff. A102 was ready 1 minute ago and stays; A103 was ready
        // 20 minutes ago and is hidden.
        val config = PickupScreenConfig(sn = "S1", enabled = true, layout = PickupLayout.FULL, displayMinutes = 10)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { PickupBoard(snapshot, config, Modifier) }
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()

        val shown = composeTexts(activity)
        // A101 is not ready and appears under Preparing; A102 appears under Ready.
        assertTrue(shown.containsAll(listOf("Preparing", "Ready", "A101", "A102")))
        assertFalse(shown.contains("A103"))

        // Carries A102's take number along with 7 and 2, the snapshot's shop id and that order's
        // id.
        val call = PickupCall("c1", 7L, 2L, "A102", System.currentTimeMillis(), 1, 0, null, "", "")
        PickupRuntime.called(call)
        // The same call again within 30 seconds is dropped.
        PickupRuntime.called(call)
        // Idling lets the board recompose with the reminder before the texts are read.
        looper.idle()
        val withReminder = composeTexts(activity)
        assertTrue(withReminder.contains("Ready for pickup"))
        // Two copies of A102: one in the Ready column and one in the reminder. A second reminder
        // from the repeated call would make three.
        assertEquals(2, withReminder.count { it == "A102" })
    }
}
