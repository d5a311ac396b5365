/*
 * Lays out a four-row keypad area inside a BoxWithConstraints. It picks a gap and a row height
 * that fit the available height, then passes content a full-width, vertically scrollable modifier,
 * the row height and the gap.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast

class DiningQueueTakePanelKtExternalSyntheticLambda10(
    val large: Boolean,
    val wide: Boolean,
    val offsetY: Dp,
    val content: @Composable (Modifier, Dp, Dp) -> Unit
) {
    @Composable
    operator fun invoke(it: BoxWithConstraintsScope) {
        val gap = sdpAtLeast(6.0f, if (large) 24 else 16)
        val itemHeightMax: Dp = if (wide) {
            sdpAtLeast(52.0f, 146)
        } else {
            sdpAtLeast(44.0f, if (large) 134 else 88)
        }
        // Four rows at full height with three gaps don't fit: use smaller gaps
        val actualGap: Dp = if (it.maxHeight >= gap * 3 + itemHeightMax * 4) {
            gap
        } else {
            sdpAtLeast(4.0f, 6)
        }
        // The height left after three gaps and 2dp of slack is split into four rows, kept between
        // 36dp and the cap. For example, 400dp high with a 10dp gap and an 88dp cap gives
        // (400-30-2)/4 = 92, clamped to 88.
        val itemHeight = ((it.maxHeight - actualGap * 3 - 2.dp) / 4).coerceIn(36.dp, itemHeightMax)
        // Half of the unused height. In that example it is (400-352-30)/2 = 9dp, and it is 0 once
        // rows hit the 36dp floor.
        val bottomPadding = (it.maxHeight - itemHeight * 4 - actualGap * 3).coerceAtLeast(0.dp) / 2
        // Only offsetY beyond bottomPadding moves content, and by at most bottomPadding: offsetY
        // 15dp with 9dp padding lifts it by 6dp.
        val visibleOffset = (offsetY - bottomPadding).coerceIn(0.dp, bottomPadding)
        val shiftModifier = if (visibleOffset > 0.dp) Modifier.offset(0.dp, -visibleOffset) else Modifier
        this.content.invoke(Modifier.fillMaxWidth().then(shiftModifier).verticalScroll(rememberScrollState()), itemHeight, actualGap)
    }
}
