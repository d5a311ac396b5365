/*
 * Draws one pickup layout option as a clickable column: a small schematic above a text label. The
 * schematic puts a dark block and a light block of equal weight side by side. A double-weight
 * block is added before them for RIGHT and after them for LEFT, while FULL gets neither. The label
 * comes from labelRes when it is given, otherwise from the layout's own string, and selected tints
 * both the light block and the text.
 */
package com.selvero.xyxpos.core.ui.pickup

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.pickup.PickupLayout
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.diningqueue.DiningQueueTextStyle
import com.selvero.xyxpos.ordersystem.advertisement.R

// The first commit kept PickupLayoutChoice's restart lambda here (it re-ran the choice with an
// explicit composer); as an ordinary composable the choice needs no restart lambda, and this file
// holds the choice's inside (from PickupLayoutChoiceBlock's layout preview).

/** The inside of a layout choice: a small schematic of the board beside the ads, and its name. */
@Composable
internal fun PickupLayoutChoiceContent(
    enabled: Boolean,
    onClick: () -> Unit,
    queueStyle: Boolean,
    layout: PickupLayout,
    selected: Boolean,
    labelRes: Int?,
) {
    // Clickable comes before padding, so the padded area also responds to taps; with enabled false
    // the column still draws but ignores clicks.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(sdp(16)),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(sdp(12)),
    ) {
        // Clipping the whole row rounds only the outer corners, while each block keeps a
        // rectangular fill.
        Row(modifier = Modifier.width(sdp(120)).height(sdp(54)).clip(RoundedCornerShape(sdp(6)))) {
            // With a wide block present, the weights add up to 4, so in a 120-wide row the wide
            // block gets 60 and each narrow block gets 30; for FULL the two blocks get 60 each.
            if (layout == PickupLayout.RIGHT) {
                Box(Modifier.weight(2f).fillMaxHeight().background(Color(0xFFFFE8D4), RectangleShape))
            }
            Box(Modifier.weight(1f).fillMaxHeight().background(Color(0xFF1F1F1F), RectangleShape))
            Box(Modifier.weight(1f).fillMaxHeight().background(if (selected) Color(0xFFFCEAD5) else Color.White, RectangleShape))
            if (layout == PickupLayout.LEFT) {
                Box(Modifier.weight(2f).fillMaxHeight().background(Color(0xFFFFE8D4), RectangleShape))
            }
        }
        // A non-null labelRes overrides the per-layout name, and the when covers all three layouts
        // without needing an else.
        val label = labelRes ?: when (layout) {
            PickupLayout.FULL -> R.string.pickup_full
            PickupLayout.LEFT -> R.string.pickup_left
            PickupLayout.RIGHT -> R.string.pickup_right
        }
        Text(
            text = stringResource(label),
            color = if (selected) PickupOrange else Color(0xFF191919),
            style = if (queueStyle) DiningQueueTextStyle else LocalTextStyle.current,
            fontSize = ssp(22),
            lineHeight = ssp(33),
        )
    }
}
