package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Saves the top-bar icon arguments for replay during composition.
 */
class DiningQueueTerminalTopBarLambda(
    val iconRes: Int,
    val changed: Int,
    val defaultMask: Int,
    val tint: Long,
    val label: String,
    val onClick: () -> Unit,
) {
    /**
     * Restart entry: the terminal top bar's icon action (PickupIconButton with a tint) is
     * re-entered with the captured icon, tint, label and click.
     */
    @Composable
    operator fun invoke() {
        PickupIconButton(iconRes, label, onClick, Color(tint.toULong()))
    }
}
