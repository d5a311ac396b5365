/*
 * Draws one cell of the layout choice grid for a single PickupLayout. The cell is marked selected
 * when it equals currentLayout, and its select handler is kept in the composer and rebuilt only
 * when enabled or the layout changes. In dining queue mode each cell gets a full-screen or
 * half-screen label; in pickup mode no label is passed.
 */
package com.selvero.xyxpos.core.ui.pickup

import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.core.pickup.PickupLayout
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.sync.order.OrderSyncTaskServiceLambda75

/**
 * One entry of the pickup layout choice grid.
 */
class PickupScreenSettingsDialogLambda7(
    val currentLayout: PickupLayout,
    val enabled: Boolean,
    val isDiningQueue: Boolean,
    val screensState: MutableState<Any?>,
    val selectedState: MutableState<Any?>,
) : (Any?, Any?, Any?, Any?) -> Unit {

    override fun invoke(
        p0: Any?,
        p1: Any?,
        p2: Any?,
        p3: Any?,
    ) {
        val layout = p0 as PickupLayout
        val modifier = p1 as Modifier
        val composer = p2 as ComposerImpl
        val changed = p3 as Int
        // Layout changes are detected by ordinal, with 4 recorded for changed and 2 for unchanged.
        var dirty =
            if ((changed and 6) == 0) {
                (if (composer.changed(layout.ordinal)) 4 else 2) or changed
            } else {
                changed
            }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(modifier)) 32 else 16)
        }
        // When the masked flags equal 146, neither layout nor modifier changed and the cell may be
        // skipped.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            // Exactly one cell is selected when currentLayout is one of the entries.
            val selected = currentLayout == layout
            val finalEnabled = enabled
            // These bits hold the layout's change state; a value of 4 means the layout changed.
            val layoutBits = dirty and 0xe
            val invalid = composer.changed(finalEnabled) or (layoutBits == 4)
            var onSelect = composer.rememberedValue()
            if (invalid || onSelect === Composer.Companion.Empty) {
                // The handler receives enabled, the layout and both shared states, so a rebuild is
                // needed whenever any of these differs.
                onSelect = OrderSyncTaskServiceLambda75(finalEnabled, layout, screensState, selectedState, 4)
                composer.updateRememberedValue(onSelect)
            }
            val diningQueue = isDiningQueue
            // Dining queue screens label the layouts as full / half screen.
            val screenLabel: Int? =
                if (!diningQueue) {
                    // Pickup mode passes no label resource.
                    null
                } else if (layout == PickupLayout.FULL) {
                    R.string.dining_queue_screen_full
                } else {
                    R.string.dining_queue_screen_half
                }
            // The change bits for layout and modifier are forwarded, with the modifier bits
            // shifted into the slot the callee expects.
            PickupBoardKt.PickupLayoutChoice(
                layout,
                selected,
                onSelect as Function0<*>,
                modifier,
                finalEnabled,
                screenLabel,
                diningQueue,
                composer,
                layoutBits or ((dirty shl 6) and 0x1c00),
            )
        } else {
            composer.skipToGroupEnd()
        }
    }
}
