/*
 * Focus listener for one segment of a segmented field. When the segment gains focus while enabled,
 * it stores the first blank segment index in blankIndex. When disabled, it marks this segment in
 * intState and moves its cursor to the end. When the segment loses focus, it resets intState to
 * -1.
 */
package com.selvero.xyxpos.core.ui.widght

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

class SegmentFocusHandler(
    private val enabled: Boolean,
    private val segments: SnapshotStateList<TextFieldValue>,
    private val index: Int,
    private val blankIndex: MutableState<Int>,
    private val intState: MutableIntState,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        if (focusState.isFocused) {
            if (enabled) {
                blankIndex.value = segments.indexOfFirst { it.annotatedString.text.isBlank() }
            } else {
                intState.intValue = index
                val text = segments[index].annotatedString.text
                val value = segments[index]
                // The list element is replaced with a copy so the snapshot list records a change.
                // For "192" the selection collapses to TextRange(3), after the last character.
                segments[index] = value.copy(selection = TextRange(text.length))
            }
        } else if (intState.intValue == index) {
            intState.intValue = -1
        }
    }
}
