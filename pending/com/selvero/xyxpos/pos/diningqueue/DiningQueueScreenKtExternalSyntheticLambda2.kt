/*
 * Replays a DiningQueueScreen call with every captured argument, which lets the screen be
 * re-entered with the same inputs. All three variant branches make the identical call, so the
 * variant value does not change behaviour. The changedFlags constructor parameter is not stored.
 * The flags passed on are recomputed from a fixed value on every call, so the changed argument of
 * invoke is not consulted.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl

class DiningQueueScreenKtExternalSyntheticLambda2(
    val state: DiningQueuePageState,
    val input: DiningQueueInput,
    val posCounterTakeoutCompactLayout: Boolean,
    val onPhoneChange: (String) -> Unit,
    val onTake: () -> Unit,
    val onQueueInput: (String) -> Unit,
    val onPrimaryAction: () -> Unit,
    val onQueueSelect: (Int) -> Unit,
    val onSecondaryAction: () -> Unit,
    val onTertiaryAction: () -> Unit,
    val showWelcome: Boolean,
    val onHistoryChange: (Boolean) -> Unit,
    changedFlags: Int,
    val variant: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        val impl = composer as ComposerImpl
        // Variant 0, variant 1 and any other value all reach the same DiningQueueScreen call with
        // the same arguments.
        when (variant) {
            0 -> {
                // updateChangedFlags derives fresh flags from a constant here rather than from the
                // caller's changed value.
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(3081)
                DiningQueueScreenKt.DiningQueueScreen(state, input, posCounterTakeoutCompactLayout, onPhoneChange,
                    onTake, onQueueInput, onPrimaryAction, onQueueSelect, onSecondaryAction, onTertiaryAction,
                    showWelcome, onHistoryChange, impl, updateChangedFlags)
            }
            1 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(3081)
                DiningQueueScreenKt.DiningQueueScreen(state, input, posCounterTakeoutCompactLayout, onPhoneChange,
                    onTake, onQueueInput, onPrimaryAction, onQueueSelect, onSecondaryAction, onTertiaryAction,
                    showWelcome, onHistoryChange, impl, updateChangedFlags)
            }
            else -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(3081)
                DiningQueueScreenKt.DiningQueueScreen(state, input, posCounterTakeoutCompactLayout, onPhoneChange,
                    onTake, onQueueInput, onPrimaryAction, onQueueSelect, onSecondaryAction, onTertiaryAction,
                    showWelcome, onHistoryChange, impl, updateChangedFlags)
            }
        }
    }
}
