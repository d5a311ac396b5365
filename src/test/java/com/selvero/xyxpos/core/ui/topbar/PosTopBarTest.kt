/*
 * Composes the POS top bar with one network status item marked unavailable and finds that item's
 * chip by its content description in the unmerged semantics tree. It clicks the chip and checks
 * that the bar reports exactly one StatusClick carrying that same item. The click is invoked
 * directly through the node's OnClick action, so the action is recorded before the assertion with
 * no looper idle in between.
 */
package com.selvero.xyxpos.core.ui.topbar

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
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

/** Job 28 (top bar): a status chip shows its state and hands its item back when tapped. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
class PosTopBarTest {
    /**
     * Set by the test before setContent; tearDown finishes it.
     */
    private lateinit var activity: ComponentActivity

    @After
    fun tearDown() {
        activity.finish()
        // Runs the queued finish work on the paused looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun tappingTheNetworkChipSendsStatusClickForThatItem() {
        // available = false is the state the chip is expected to show as "Network disconnected".
        val network = PosTopBarStatusUiState(statusKey = "network", available = false)
        val actions = mutableListOf<PosTopBarAction>()
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            PosTopBar(
                state = PosTopBarState(false, "", false, "", null, listOf(network)),
                onAction = { actions += it },
            )
        }
        shadowOf(Looper.getMainLooper()).idle()

        val roots = composeRoots(activity.window.decorView)
        // A node matches if it or any descendant has a content description containing "Network
        // disconnected".
        fun shows(node: SemanticsNode): Boolean =
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("Network disconnected") == true ||
                node.children.any(::shows)
        var chip: SemanticsNode? = null
        fun walk(node: SemanticsNode) {
            // Depth-first with overwriting, so the innermost clickable node that matches is kept.
            if (node.config.getOrNull(SemanticsActions.OnClick) != null && shows(node)) chip = node
            node.children.forEach(::walk)
        }
        roots.forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        // The !! fails the test when no chip matched or its click action is null.
        chip!!.config[SemanticsActions.OnClick].action!!.invoke()

        // One element means one tap gave one action. Equality with a fresh StatusClick(network)
        // shows the action carries the same item.
        assertEquals(listOf<PosTopBarAction>(PosTopBarAction.StatusClick(network)), actions)
    }
}
