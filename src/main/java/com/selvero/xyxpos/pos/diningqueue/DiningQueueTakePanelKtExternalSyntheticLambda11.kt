package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

class DiningQueueTakePanelKtExternalSyntheticLambda11(
    val modifier: Modifier,
    val enabled: Boolean,
    val content: @Composable (Modifier, Dp, Dp) -> Unit,
    val wide: Boolean,
    val offsetY: Dp,
    @Suppress("UNUSED_PARAMETER") flags: Int,
    val defaults: Int
) {
    @Composable
    operator fun invoke() {
        // Restart entry: calls QueueKeypadSpace again with the captured arguments when this scope
        // recomposes.
        QueueKeypadSpace(this.modifier, this.enabled, this.content, this.wide, this.offsetY)
    }
}
