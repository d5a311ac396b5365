/*
 * Renders the dining-queue board composable inside a plain ComponentActivity on a 1280x720
 * landscape configuration and inspects the semantics tree through the shared compose helpers. The
 * first test checks which texts appear, and counts the called party's number to tell the list
 * entry from the call overlay. The second measures node bounds to show that a waiting number sits
 * below its group name on a single text line. The third fills one group with 120 parties so
 * numbers must share columns, then checks that each column's text breaks into one number per line.
 * Each test builds its own board value and idles the paused main looper before reading.
 */
package com.selvero.xyxpos.ad.ui

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.core.diningqueue.DiningQueueBoardCall
import com.selvero.xyxpos.core.diningqueue.DiningQueueBoardGroup
import com.selvero.xyxpos.core.diningqueue.DiningQueueBoardParty
import com.selvero.xyxpos.core.diningqueue.DiningQueueBoardView
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import com.selvero.xyxpos.testing.composeNodes
import com.selvero.xyxpos.testing.composeRoots
import com.selvero.xyxpos.testing.composeTexts
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.semantics.getOrNull

/** Job 11: the ad screen's dining-queue board shows the waiting and called parties and lays the call over them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1280dp-h720dp-land")
@LooperMode(LooperMode.Mode.PAUSED)
class DiningQueueBoardTest {

    @Test
    fun boardShowsWaitingAndCalledPartiesWithTheCallOnTop() {
        // One waiting group with two parties and one called party; the board's own call field is
        // null, and the call is passed separately to the composable.
        val board = DiningQueueBoardView(
            config = PickupScreenConfig(enabled = true, language = "ENGLISH"),
            groups = listOf(
                DiningQueueBoardGroup(
                    "Small", 1, 2,
                    listOf(DiningQueueBoardParty("A001", "Small", 2), DiningQueueBoardParty("A002", "Small", 1)),
                ),
            ),
            called = listOf(DiningQueueBoardParty("B007", "Large", 5, "12")),
            call = null,
        )
        // The call names B007, the called party, so that number is expected both in the list and
        // in the overlay.
        val call = DiningQueueBoardCall("call-1", "B007", "B007 please")
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { DiningQueueBoard(board, call, Modifier) }
        shadowOf(Looper.getMainLooper()).idle()

        val shown = composeTexts(activity)
        assertTrue(shown.toString(), shown.containsAll(listOf("Waiting", "A001", "A002")))
        // The called party is listed on the board and again, large, in the call overlay.
        assertEquals(shown.toString(), 2, shown.count { it == "B007" })
        // Checked as at least two, so further labels with the same text do not break the test.
        assertTrue(shown.toString(), shown.count { it == "Called" } >= 2)
    }

    @Test
    fun aWaitingNumberStandsOnOneLineBelowItsGroupName() {
        val board = DiningQueueBoardView(
            config = PickupScreenConfig(enabled = true, language = "ENGLISH"),
            groups = listOf(DiningQueueBoardGroup("Table", 1, 4, listOf(DiningQueueBoardParty("A001", "Table", 4)))),
            called = emptyList(),
            call = null,
        )
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { DiningQueueBoard(board, null, Modifier) }
        shadowOf(Looper.getMainLooper()).idle()

        // Forces a measure and layout of each root so boundsInWindow holds the measured positions
        // before any node is read.
        val roots = composeRoots(activity.window.decorView).onEach { it.measureAndLayoutForTest() }
        // Finds the first semantics node whose text list holds exactly this string, matched in
        // full rather than by prefix.
        fun node(text: String) = composeNodes(roots)
            .first { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        val name = node("Table").boundsInWindow
        val number = node("A001")
        // A number top at or below the name's bottom means the two do not overlap; on failure the
        // message prints both rectangles.
        assertTrue("${number.boundsInWindow} under $name", number.boundsInWindow.top >= name.bottom)
        val layout = mutableListOf<TextLayoutResult>()
        // Invoking the node's GetTextLayoutResult action fills the list with its current layout,
        // whose lineCount shows whether the number wrapped.
        number.config[SemanticsActions.GetTextLayoutResult].action!!.invoke(layout)
        assertEquals(1, layout.single().lineCount)
    }

    @Test
    fun numbersSharingAColumnStandOnLinesOfTheirOwn() {
        // Numbers A001 to A120, zero-padded to three digits by the format, so each one matches A
        // followed by three digits.
        val parties = (1..120).map { DiningQueueBoardParty("A%03d".format(it), "Small", 2) }
        val board = DiningQueueBoardView(
            config = PickupScreenConfig(enabled = true, language = "ENGLISH"),
            groups = listOf(DiningQueueBoardGroup("Small", 1, 2, parties)),
            called = emptyList(),
            call = null,
        )
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { DiningQueueBoard(board, null, Modifier) }
        shadowOf(Looper.getMainLooper()).idle()

        // More numbers than columns fit, so a column holds several numbers, one a line.
        val column = composeTexts(activity).first { it.startsWith("A001") }
        // A newline inside one text node shows that several numbers share that column.
        assertTrue(column, column.contains('\n'))
        // Every line must hold exactly one whole number, never two numbers or a fragment of one.
        column.split('\n').forEach { assertTrue(column, Regex("A\\d{3}").matches(it)) }
    }
}
