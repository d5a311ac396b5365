/*
 * Holds a button's text, colors and click handler so a caller can build the button now and draw it
 * later by invoking the object inside a composition. An integer fixed at construction picks which
 * of four dialog-button composables renders it.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Recomposes one of the dialog buttons; [kind] selects which button. */
class KdsTextDialogButtonContent(
    private val text: String,
    private val backgroundColor: Color,
    private val textColor: Color,
    private val onClick: () -> Unit,
    private val kind: Int,
) {
    @Composable
    operator fun invoke() {
        // Only 0, 1 and 2 map to named buttons; every other value, negatives included, falls
        // through to TableDisplayAreaDialogButton.
        when (kind) {
            0 -> KdsTextDialogButton(text, backgroundColor, textColor, onClick)
            1 -> KdsStallDialogButton(text, backgroundColor, textColor, onClick)
            2 -> KdsWorkDialogButton(text, backgroundColor, textColor, onClick)
            else -> TableDisplayAreaDialogButton(text, backgroundColor, textColor, onClick)
        }
    }
}
