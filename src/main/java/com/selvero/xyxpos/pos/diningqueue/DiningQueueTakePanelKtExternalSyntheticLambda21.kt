/*
 * Holds every argument of one QueueNumberInput call and calls it with them when invoked; flags is
 * kept but not passed on. All arguments go by position, so their order here must follow
 * QueueNumberInput's parameter list.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

class DiningQueueTakePanelKtExternalSyntheticLambda21(
    val value: String,
    val labelRes: Int,
    val id: Int,
    val height: Dp,
    val focused: Boolean,
    val enabled: Boolean,
    val modifier: Modifier,
    val maxLength: Int,
    val titleRes: Int?,
    val onClick: () -> Unit,
    val onValueChange: (String) -> Unit,
    val flags: Int
) {
    @Composable
    operator fun invoke() {
        // Restart entry: QueueNumberInput recomposes with the captured arguments instead of
        // skipping.
        QueueNumberInput(this.value, this.labelRes, this.id, this.height, this.focused, this.enabled, this.modifier, this.maxLength, this.titleRes, this.onClick, this.onValueChange)
    }
}
