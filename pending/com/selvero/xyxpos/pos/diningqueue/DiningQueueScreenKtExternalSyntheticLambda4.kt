/*
 * Given a modifier, composes either the welcome view showing the shop name or the queue work area,
 * depending on showWelcome.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier

class DiningQueueScreenKtExternalSyntheticLambda4(
    val showWelcome: Boolean,
    val state: DiningQueuePageState,
    val onQueueInput: (String) -> Unit,
    val onQueueSelect: (Int) -> Unit,
    val onTertiaryAction: () -> Unit,
    val onPrimaryAction: () -> Unit,
    val onSecondaryAction: () -> Unit
) : Function3<Modifier, Composer, Int, Unit> {
    override fun invoke(modifier: Modifier, composer: Composer, changed: Int) {
        val impl = composer as ComposerImpl
        var flags = changed
        if ((flags and 6) == 0) {
            flags = flags or (if (impl.changed(modifier)) 4 else 2)
        }
        // Skips only when the masked flags equal 18, the pattern in which the modifier is reported
        // unchanged (2) and skipping is allowed.
        if (impl.shouldExecute((flags and 0x13) != 18, flags and 1)) {
            if (showWelcome) {
                impl.startReplaceGroup(1358686496)
                // The modifier's change bits are shifted left by 6 to match the position of
                // QueueWelcome's modifier parameter.
                DiningQueueScreenKt.QueueWelcome(state.shopName, modifier, impl, (flags shl 6) and 0x380)
                impl.end(false)
            } else {
                impl.startReplaceGroup(1358688834)
                // Unlike the dialog content, this call passes false and hands onTertiaryAction
                // over as-is, without a step that closes a dialog.
                DiningQueueButtonKt.DiningQueueWorkArea(state, onQueueInput, onQueueSelect, onTertiaryAction,
                    onPrimaryAction, onSecondaryAction, modifier, false, impl, (flags shl 18) and 0x380000, 128)
                impl.end(false)
            }
        } else {
            impl.skipToGroupEnd()
        }
    }
}
