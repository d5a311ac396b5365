/*
 * Shows SettingBackgroundImageDialog in a landscape activity and picks the default background,
 * then presses Apply. It checks that the dialog dismissed itself, that the store is ready with
 * neither a preset nor an image path, and that a success notice shows. Clicks invoke the OnClick
 * semantics action directly on a node found by its text. settle runs the paused main looper
 * between steps.
 */
package com.selvero.xyxpos.setting.dialog

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.selvero.xyxpos.core.ui.background.AppBackgroundStore
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeType
import com.selvero.xyxpos.testing.composeRoots
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** Job 17, general section: the home background dialog opens, the default background is picked and applied. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1280dp-h720dp-land")
@LooperMode(LooperMode.Mode.PAUSED)
class SettingBackgroundImageDialogTest {

    @After
    fun tearDown() {
        // Clears the shared notice and runs the frame it schedules, as the apply test's teardown
        // does.
        CoreProminentNoticeManager.mutableNoticeState.value = null
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun defaultBackgroundIsAppliedAndTheDialogCloses() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var dismissed = false
        activity.setContent { SettingBackgroundImageDialog(onDismiss = { dismissed = true }) }
        val defaultLabel = activity.getString(com.selvero.xyxpos.ordersystem.advertisement.R.string.setting_background_default)
        val applyLabel = activity.getString(com.selvero.xyxpos.ordersystem.advertisement.R.string.setting_background_apply)
        // The stored selection is read off the main thread before the options are enabled.
        settle { clickable(applyLabel, Role.Button)?.config?.getOrNull(SemanticsProperties.Disabled) == null }

        clickable(defaultLabel, null)!!.config[SemanticsActions.OnClick].action!!.invoke()
        // Never done, so it idles all 50 rounds, about a second, for the choice to take effect.
        settle { false }
        clickable(applyLabel, Role.Button)!!.config[SemanticsActions.OnClick].action!!.invoke()
        // Stops as soon as the dismiss callback has run.
        settle { dismissed }

        assertTrue(dismissed)
        val selection = AppBackgroundStore.selection.value
        assertTrue(selection.ready)
        // The default background reads as no preset and no image path.
        assertEquals(null, selection.preset)
        assertEquals(null, selection.imagePath)
        assertEquals(CoreProminentNoticeType.SUCCESS, CoreProminentNoticeManager.noticeState.value?.type)
    }

    /**
     * Runs at most 50 rounds: idle the main looper, check, then sleep 20 ms. It returns quietly on
     * timeout, so the asserts that follow report the failure.
     */
    private fun settle(done: () -> Boolean) {
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

    /** The nearest clickable node above a text (of the given role, when one is given), in any window. */
    private fun clickable(text: String, role: Role?): SemanticsNode? {
        var found: SemanticsNode? = null
        // Depth-first walk; once found is set, every further call returns at once, so the first
        // match in tree order wins.
        fun walk(node: SemanticsNode) {
            if (found != null) return
            val texts = node.config.getOrNull(SemanticsProperties.Text)
            if (texts != null && texts.any { it.text == text }) {
                var parent: SemanticsNode? = node
                // The climb starts at the text node itself, so a node that both shows the text and
                // clicks is returned.
                while (parent != null) {
                    // With no role, any clickable ancestor qualifies; with a role, its Role
                    // property must also match.
                    if (parent.config.getOrNull(SemanticsActions.OnClick) != null &&
                        (role == null || parent.config.getOrNull(SemanticsProperties.Role) == role)
                    ) {
                        found = parent
                        return
                    }
                    parent = parent.parent
                }
            }
            node.children.forEach(::walk)
        }
        // Unmerged trees keep the text and the click on separate nodes; every Compose root is
        // searched, so dialog windows count too.
        composeRoots().forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return found
    }
}
