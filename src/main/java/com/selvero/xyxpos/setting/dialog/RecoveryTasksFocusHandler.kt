/*
 * Handles focus changes for a scanner input: it records the new focus flag in shared state, passes
 * that state to the input-owner update, and then may run the stored focus-lost callback.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import androidx.lifecycle.LifecycleRegistry
import com.selvero.xyxpos.core.ui.widght.`managedScannerInputFocus$updateInputOwner`

private class RecoveryTasksFocusHandler(
    private val active: Boolean,
    private val state: MutableState<Boolean>,
    private val inputOwner: Any,
    private val registry: LifecycleRegistry,
    private val onFocusLost: MutableState<() -> Unit>
) : (FocusState) -> Unit {

    override fun invoke(focusState: FocusState) {
        // The old value is captured before it is overwritten so that a change from focused to
        // unfocused can be detected below.
        val prev = state.value
        state.value = focusState.isFocused
        `managedScannerInputFocus$updateInputOwner`(
            inputOwner,
            active,
            registry,
            state,
        )
        // Notify only when an active input has just lost focus.
        if (prev && !state.value && active) {
            // The callback is read from the state at call time, so the one most recently stored
            // runs.
            onFocusLost.value()
        }
    }
}
