/*
 * Keyboard action that moves the focused segment index to the next segment, but only from a
 * non-blank segment before index 3.
 */
package com.selvero.xyxpos.core.ui.widght

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState

class KeyboardNextSegmentAction(
    private val text: String,
    private val index: Int,
    private val state: MutableState<Int>,
) : (KeyboardActionScope) -> Unit {
    override fun invoke(runner: KeyboardActionScope) {
        // For example, index 1 with "19" sets the state to 2, while index 3 or blank text leaves
        // it unchanged.
        if (text.isNotBlank() && index < 3) {
            state.value = index + 1
        }
    }
}
