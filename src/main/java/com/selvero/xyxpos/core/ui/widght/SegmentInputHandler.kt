/*
 * Handles a text change in one segment, indexed 0 to 3. It sanitizes the input and stores it back
 * with the cursor at the end. It then joins the segments with dots up to the last non-blank one
 * and reports the result through onChange. Finally it either moves focus to the next segment or,
 * on the last segment, hides the keyboard and clears focus.
 */
package com.selvero.xyxpos.core.ui.widght

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

class SegmentInputHandler(
    private val segments: SnapshotStateList<TextFieldValue>,
    private val index: Int,
    private val onChange: (String) -> Unit,
    private val controller: SoftwareKeyboardController?,
    private val owner: FocusManager,
    private val state: MutableState<Int>,
) : (TextFieldValue) -> Unit {
    override fun invoke(inputValue: TextFieldValue) {
        val sanitized = sanitizeSegmentInput(inputValue.annotatedString.text)
        val sanitizedText = sanitized.text
        // A new TextFieldValue is stored, so any selection from the raw input is dropped and the
        // cursor sits after the sanitized text.
        segments[index] = TextFieldValue(
            text = sanitizedText,
            selection = TextRange(sanitizedText.length),
        )

        val rawSegments = segments.mapIndexed { idx, value ->
            if (idx == index) sanitizedText else value.annotatedString.text
        }
        val lastFilled = rawSegments.indexOfLast { it.isNotBlank() }
        // Trailing blanks are cut but inner blanks are kept. For example, "192","168","","" gives
        // "192.168", "10","","5","" gives "10..5", and all blank gives "".
        val joined = if (lastFilled < 0) "" else rawSegments.take(lastFilled + 1).joinToString(".")
        onChange(joined)

        // Three or more characters and an exceeded maximum lead to the same action. Indexes 0 to 2
        // advance the state to index + 1, index 3 hides the keyboard and clears focus, and any
        // other input changes nothing.
        when {
            sanitizedText.length >= 3 && index < 3 -> state.value = index + 1
            sanitized.exceededMaxValue && index < 3 -> state.value = index + 1
            sanitizedText.length >= 3 && index == 3 -> {
                // With a null controller the hide is skipped but focus is still cleared.
                controller?.hide()
                owner.clearFocus()
            }
            sanitized.exceededMaxValue && index == 3 -> {
                controller?.hide()
                owner.clearFocus()
            }
        }
    }
}
