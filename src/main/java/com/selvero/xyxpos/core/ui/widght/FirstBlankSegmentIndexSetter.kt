/*
 * Sets the shared state to the index of the first segment with blank text, or to the fixed
 * fallback when enabled is false.
 */
package com.selvero.xyxpos.core.ui.widght

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.input.TextFieldValue

class FirstBlankSegmentIndexSetter(
    private val enabled: Boolean,
    private val segments: SnapshotStateList<TextFieldValue>,
    private val fallback: Int,
    private val state: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        state.value = if (enabled) {
            // indexOfFirst returns -1 when no segment is blank, so with every segment filled the
            // state becomes -1.
            segments.indexOfFirst { it.annotatedString.text.isBlank() }
        } else {
            fallback
        }
    }
}
