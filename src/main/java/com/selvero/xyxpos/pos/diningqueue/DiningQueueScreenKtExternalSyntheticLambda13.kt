/*
 * A zero-argument callback whose variant decides what happens before action runs. Variants 0, 3
 * and the default write a value into state and then always run action. Variants 1, 2, 4 and 5 only
 * read state, and run action only when it shows nothing in progress. Each variant casts state to
 * its own expected type, so a state of another type throws instead of being skipped.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.ui.device.CoreDeviceTypeSwitchDialogUiState
import com.selvero.xyxpos.setting.bean.recovery.RecoveryTaskRunningOperation

class DiningQueueScreenKtExternalSyntheticLambda13(
    val action: () -> Unit,
    val state: MutableState<*>,
    val variant: Int
) : () -> Unit {
    // The variant selects which state update or guard runs before the action
    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (variant) {
            // The dialog content uses this variant. Setting state to false before action means the
            // dialog's visibility is already false while the action runs.
            0 -> {
                (state as MutableState<Any?>).value = false
                action()
            }
            // action runs only while submitting is false, so a call made during submission does
            // nothing.
            1 -> if (!(state.value as CoreDeviceTypeSwitchDialogUiState).submitting) {
                action()
            }
            2 -> if (!(state.value as CoreDeviceTypeSwitchDialogUiState).submitting) {
                action()
            }
            // Clears state to an empty string before running action.
            3 -> {
                (state as MutableState<Any?>).value = ""
                action()
            }
            // action runs only when no operation is stored; the nullable cast accepts the null
            // case.
            4 -> if ((state.value as RecoveryTaskRunningOperation?) == null) {
                action()
            }
            // action runs only when the stored Boolean is false; any other value type makes the
            // cast throw.
            5 -> if (!(state.value as Boolean)) {
                action()
            }
            else -> {
                (state as MutableState<Any?>).value = true
                action()
            }
        }
    }
}
