package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

public final class DiningQueueTakePanelKtExternalSyntheticLambda21(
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
) : Function2<Composer, Int, Unit> {
    public final override fun invoke(composer: Composer, changed: Int) {
        // Restart entry: `flags or 1` sets the force bit, so QueueNumberInput recomposes with the
        // captured arguments instead of skipping.
        QueueNumberInput(this.value, this.labelRes, this.id, this.height, this.focused, this.enabled, this.modifier, this.maxLength, this.titleRes, this.onClick, this.onValueChange, composer, updateChangedFlags(this.flags or 1))
    }
}
