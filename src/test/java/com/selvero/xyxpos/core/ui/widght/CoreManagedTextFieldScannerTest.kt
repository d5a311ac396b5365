/*
 * Checks how CoreManagedBasicTextField registers with CoreScannerInputManager as it gains or loses
 * focus and as its page pauses and resumes. showFocusedField composes the field above a second
 * focusable box and requests focus for the field from a LaunchedEffect; idling the paused looper
 * lets that effect run. The tests read the manager's textInputOwners, inputBuffer and
 * bufferedDeviceId. These are global, so tearDown destroys the activity and then empties all
 * three. edits records every value the field passes to onValueChange.
 */
package com.selvero.xyxpos.core.ui.widght

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.TextStyle
import com.selvero.xyxpos.core.input.CoreScannerInputManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** Job 28 (scanner input): a focused managed text field holds scanner input as a text input owner. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
class CoreManagedTextFieldScannerTest {
    private lateinit var controller: ActivityController<ComponentActivity>
    /**
     * Gives focus somewhere to move, so the field can lose focus while the page stays resumed.
     */
    private val otherField = FocusRequester()
    /**
     * Shared by both tests, in the order onValueChange was called.
     */
    private val edits = mutableListOf<String>()

    @After
    fun tearDown() {
        // The activity is destroyed first, so the field's own release runs before the shared state
        // is reset by hand.
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        // The owners, buffer and device id are global and would leak into the next test.
        CoreScannerInputManager.textInputOwners.clear()
        CoreScannerInputManager.inputBuffer.clear()
        CoreScannerInputManager.bufferedDeviceId = null
    }

    private fun showFocusedField(value: String) {
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        controller.get().setContent {
            val requester = remember { FocusRequester() }
            Column {
                CoreManagedBasicTextField(
                    value = value,
                    onValueChange = { edits += it },
                    modifier = Modifier.focusRequester(requester),
                    singleLine = true,
                    textStyle = TextStyle.Default,
                )
                Box(Modifier.focusRequester(otherField).focusable())
            }
            // Focus is requested from an effect, after the first composition has attached
            // requester to the field; the idle below runs it.
            LaunchedEffect(Unit) { requester.requestFocus() }
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun focusRegistersTheFieldAndLeavingTrimsAndReleasesIt() {
        // A half-read virtual-keyboard buffer is dropped once a text field takes input.
        CoreScannerInputManager.bufferedDeviceId = -1
        // Partial input buffered for device -1; once the field becomes an owner the buffer must be
        // empty.
        CoreScannerInputManager.inputBuffer.append("690")
        // The surrounding spaces are there so the trim on leaving can be seen.
        showFocusedField(" 6901234 ")
        assertEquals(1, CoreScannerInputManager.textInputOwners.size)
        assertEquals("", CoreScannerInputManager.inputBuffer.toString())

        // Focus moves on to another element.
        otherField.requestFocus()
        // Runs the focus change and the field's reaction to it.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(0, CoreScannerInputManager.textInputOwners.size)
        // Leaving focus reports the trimmed value once: " 6901234 " becomes "6901234".
        assertEquals(listOf("6901234"), edits)
    }

    @Test
    fun pausedPageReleasesTheFieldAndResumeTakesItBack() {
        showFocusedField("")

        // Pausing alone, with focus untouched, takes the owner count from 1 to 0.
        controller.pause()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, CoreScannerInputManager.textInputOwners.size)

        controller.resume()
        shadowOf(Looper.getMainLooper()).idle()
        // Resume registers the field again without a new focus request.
        assertEquals(1, CoreScannerInputManager.textInputOwners.size)
        // The pause and resume cycle made no onValueChange call.
        assertEquals(emptyList<String>(), edits)
    }
}
