package com.selvero.xyxpos.core.ui.dialog

import androidx.compose.ui.graphics.Color

/**
 * What fills the area behind a dialog's card. Equality of a colour background is equality of its
 * colour.
 */
sealed interface DialogBackground {
    data class ColorBackground(val color: Color) : DialogBackground
}
