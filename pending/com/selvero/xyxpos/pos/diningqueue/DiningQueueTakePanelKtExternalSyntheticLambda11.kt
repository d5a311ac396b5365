package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

public final class DiningQueueTakePanelKtExternalSyntheticLambda11(
    val modifier: Modifier,
    val enabled: Boolean,
    val content: ComposableLambda,
    val wide: Boolean,
    val offsetY: Dp,
    flags: Int,
    val defaults: Int
) : Function2<Composer, Int, Unit> {
    public final override fun invoke(composer: Composer, changed: Int) {
        // Restart entry: calls QueueKeypadSpace again with the captured arguments and defaults
        // mask when this scope recomposes.
        QueueKeypadSpace(this.modifier, this.enabled, this.content, this.wide, this.offsetY, composer, updateChangedFlags(385), this.defaults)
    }
}
