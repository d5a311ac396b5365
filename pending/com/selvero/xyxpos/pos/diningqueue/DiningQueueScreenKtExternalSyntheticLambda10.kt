/*
 * Supplies the content of the list dialog for a given modifier. It composes the queue work area
 * and wraps onTertiaryAction so that listDialogVisible is set to false before the action runs. The
 * wrapper is remembered and rebuilt only when listDialogVisible or onTertiaryAction changes.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

class DiningQueueScreenKtExternalSyntheticLambda10(
    val state: DiningQueuePageState,
    val onQueueInput: (String) -> Unit,
    val onQueueSelect: (Int) -> Unit,
    val listDialogVisible: MutableState<Boolean>,
    val onTertiaryAction: () -> Unit,
    val onPrimaryAction: () -> Unit,
    val onSecondaryAction: () -> Unit
) : Function3<Modifier, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(modifier: Modifier, composer: Composer, changed: Int) {
        val impl = composer as ComposerImpl
        var flags = changed
        // When the caller gives no change information for the modifier (bits 1–2 clear), the
        // modifier is compared directly, marking 4 for changed and 2 for unchanged.
        if ((flags and 6) == 0) {
            flags = flags or (if (impl.changed(modifier)) 4 else 2)
        }
        if (impl.shouldExecute((flags and 0x13) != 18, flags and 1)) {
            val visibilityChanged = impl.changed(listDialogVisible)
            // Both changed checks must run on every pass so the slot reads stay aligned, which is
            // why or is used instead of ||.
            val invalid = visibilityChanged or impl.changed(onTertiaryAction)
            var closeAndRun = impl.rememberedValue()
            if (invalid || closeAndRun === Composer.Empty) {
                // Closes the list dialog before running the action
                closeAndRun = DiningQueueScreenKtExternalSyntheticLambda13(onTertiaryAction, listDialogVisible, 0)
                impl.updateRememberedValue(closeAndRun)
            }
            // The modifier's change bits are shifted left by 18 into the position the work area
            // uses for its modifier parameter.
            DiningQueueButtonKt.DiningQueueWorkArea(state, onQueueInput, onQueueSelect, closeAndRun as Function0<Unit>,
                onPrimaryAction, onSecondaryAction, modifier, true, impl,
                ((flags shl 18) and 0x380000) or 0xc00000, 0)
        } else {
            impl.skipToGroupEnd()
        }
    }
}
