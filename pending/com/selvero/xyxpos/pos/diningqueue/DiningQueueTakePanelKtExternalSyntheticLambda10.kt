package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast

public final class DiningQueueTakePanelKtExternalSyntheticLambda10(
    val large: Boolean,
    val wide: Boolean,
    val offsetY: Dp,
    val content: ComposableLambda
) : Function3<BoxWithConstraintsScope, Composer, Int, Unit> {
    public final override fun invoke(it: BoxWithConstraintsScope, composer: Composer, changed: Int) {
        var dirty = changed
        if ((dirty and 6) == 0) {
            dirty = dirty or if (composer.changed(it)) 4 else 2
        }
        // Skips only when the scope is unchanged and skipping is allowed; otherwise the layout is
        // recomputed.
        if (composer.shouldExecute((dirty and 19) != 18, dirty and 1)) {
            val gap = sdpAtLeast(6.0f, if (large) 24 else 16, composer)
            val itemHeightMax: Dp
            if (wide) {
                composer.startReplaceGroup(-2087093262)
                itemHeightMax = sdpAtLeast(52.0f, 146, composer)
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(-2087090958)
                itemHeightMax = sdpAtLeast(44.0f, if (large) 134 else 88, composer)
                composer.endReplaceGroup()
            }
            // Four rows at full height with three gaps don't fit: use smaller gaps
            val actualGap: Dp
            if (it.maxHeight >= gap * 3 + itemHeightMax * 4) {
                composer.startReplaceGroup(-2087088340)
                actualGap = gap
            } else {
                composer.startReplaceGroup(-2087087791)
                actualGap = sdpAtLeast(4.0f, 6, composer)
            }
            // One end call closes whichever replace group the branch above opened, so both paths
            // stay balanced.
            composer.endReplaceGroup()
            // Example: maxHeight 400dp with a 16dp gap gives (400 - 48 - 2) / 4 = 87.5dp, then
            // clamped to 36dp..itemHeightMax.
            val itemHeight = ((it.maxHeight - actualGap * 3 - 2.dp) / 4).coerceIn(36.dp, itemHeightMax)
            // Half the height left over after four rows and three gaps, never negative. Example:
            // 400 - 320 - 48 = 32dp, so 16dp.
            val bottomPadding = (it.maxHeight - itemHeight * 4 - actualGap * 3).coerceAtLeast(0.dp) / 2
            // Only the part of offsetY beyond bottomPadding shifts the rows up, and never by more
            // than bottomPadding.
            val visibleOffset = (offsetY - bottomPadding).coerceIn(0.dp, bottomPadding)
            val shiftModifier = if (visibleOffset > 0.dp) Modifier.offset(0.dp, -visibleOffset) else Modifier
            this.content.invoke(Modifier.fillMaxWidth().then(shiftModifier).verticalScroll(rememberScrollState(composer)), itemHeight, actualGap, composer, 0)
        } else {
            composer.skipToGroupEnd()
        }
    }
}
