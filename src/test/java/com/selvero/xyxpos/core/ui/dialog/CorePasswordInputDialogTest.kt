/*
 * Drives the password keypad dialog in a Robolectric activity and checks which keypad taps reach
 * its callbacks. The password lives in a mutableStateOf, so each callback that edits it recomposes
 * the dialog with the new value. tap finds a button by its visible text or description in the
 * unmerged semantics tree and invokes its click action. It then idles the paused main looper so
 * the recomposition lands before the next tap. The calls list records, in order, every callback
 * that fired.
 */
package com.selvero.xyxpos.core.ui.dialog

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.selvero.xyxpos.testing.composeRoots
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** Job 28 (staff authorisation with short password): the keypad dialog's input rules. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
class CorePasswordInputDialogTest {
    /**
     * Set by the test before setContent; tearDown finishes it.
     */
    private lateinit var activity: ComponentActivity

    @After
    fun tearDown() {
        activity.finish()
        // With the looper paused, finish only queues the lifecycle work; idling runs it so the
        // activity is gone before the next test starts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Clicks the innermost clickable node that shows [label] as text or description. */
    private fun tap(label: String) {
        // The search covers the semantics trees of every root composeRoots returns for the decor
        // view.
        val roots = composeRoots(activity.window.decorView)
        // A node matches if it or any descendant has label among its text values or its content
        // descriptions, so a clickable container matches by its child's text.
        fun shows(node: SemanticsNode): Boolean =
            node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true ||
                node.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(label) == true ||
                node.children.any(::shows)
        var target: SemanticsNode? = null
        fun walk(node: SemanticsNode) {
            // The walk is depth-first and overwrites target on each match, and a matching
            // descendant is visited after its ancestor. So the last, innermost clickable node
            // wins.
            if (node.config.getOrNull(SemanticsActions.OnClick) != null && shows(node)) target = node
            node.children.forEach(::walk)
        }
        roots.forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        // If no clickable node shows label, target stays null and the !! fails the test here.
        target!!.config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun keypadFillsUpToMaxLengthAndIgnoresDeleteOrClearWhenEmpty() {
        // Held as Compose state so the dialog is recomposed with each edited password and its
        // length and emptiness checks read the current value.
        val password = mutableStateOf("")
        val calls = mutableListOf<String>()
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            CorePasswordInputDialogLayer(
                title = "Staff",
                password = password.value,
                onDigitClick = { calls += it; password.value += it },
                onDeleteClick = { calls += "delete"; password.value = password.value.dropLast(1) },
                onClearClick = { calls += "clear"; password.value = "" },
                onDismiss = {},
                hint = null,
                maxLength = 4,
                enabled = true,
                prompt = null,
            )
        }
        shadowOf(Looper.getMainLooper()).idle()

        // Trace: 1 to 4 build "1234", and 5 is refused at maxLength 4. Delete gives "123" and
        // Clear gives "". The last Delete and Clear act on an empty password, so neither calls
        // back.
        listOf("1", "2", "3", "4", "5", "Delete", "Clear", "Delete", "Clear").forEach(::tap)

        // The fifth digit is past maxLength; delete and clear on an empty password are dropped.
        assertEquals(listOf("1", "2", "3", "4", "delete", "clear"), calls)
        // Empty because the first Clear emptied it and nothing after that changed it.
        assertEquals("", password.value)
    }
}
