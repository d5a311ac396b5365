package com.selvero.xyxpos.setting.dialog

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Draws [KdsTimeoutDialogButton] again with its captured values; [changedFlags] is not read. */
class KdsTimeoutDialogButtonRestart(
    val text: String,
    val backgroundColor: Long,
    val textColor: Long,
    val onClick: Function0<Unit>,
    changedFlags: Int,
) {

    @Composable
    operator fun invoke() {
        // The colours are held as packed Compose colour values.
        KdsTimeoutDialogButton(text, Color(backgroundColor.toULong()), Color(textColor.toULong()), onClick)
    }
}
