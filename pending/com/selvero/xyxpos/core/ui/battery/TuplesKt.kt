/*
 * Draws a battery icon on a Compose canvas: a stroked rounded body, a small cap on its right edge,
 * and an inner bar whose width follows the state's level and whose colour turns to the low colour
 * at or below the threshold.
 */
@file:JvmName("TuplesKt")

package com.selvero.xyxpos.core.ui.battery

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.ui.battery.CoreBatteryState

@Composable
fun CoreBatteryIndicator(
    modifier: Modifier,
    state: CoreBatteryState,
    outlineColor: Color,
    lowColor: Color = Color(0xFFF75A36),
    fillColor: Color = Color(0xFF49C69D),
    lowThreshold: Int = 20
) {
    Canvas(modifier) {
        // With no level, nothing is drawn, not even the outline.
        val batteryLevel = state.level ?: return@Canvas
        val lineWidth = 1.5.dp.toPx()
        val capWidth = 2.dp.toPx()
        // The cap takes the rightmost 2 dp, and the body gets the remaining width.
        val bodyWidth = size.width - capWidth
        // Offsetting by half the stroke and shrinking by a full stroke keeps the whole outline
        // stroke inside the body area.
        drawRoundRect(
            outlineColor,
            topLeft = Offset(lineWidth / 2, lineWidth / 2),
            size = Size(bodyWidth - lineWidth, size.height - lineWidth),
            cornerRadius = CornerRadius(2.dp.toPx()),
            style = Stroke(lineWidth)
        )
        // The cap spans 30% to 70% of the height, so it stays vertically centred.
        drawRect(
            outlineColor,
            topLeft = Offset(bodyWidth, size.height * 0.3f),
            size = Size(capWidth, size.height * 0.4f)
        )
        // The fill bar sits two stroke widths in from each body edge, clear of the outline.
        val barInset = lineWidth * 2
        // The width uses a clamped level, but the low colour compares the raw level. For example,
        // level 50 fills half the width inside the 3 dp insets.
        val barWidth = (bodyWidth - barInset * 2) * (batteryLevel.coerceIn(0, 100) / 100f)
        drawRect(
            if (batteryLevel <= lowThreshold) lowColor else fillColor,
            topLeft = Offset(barInset, barInset),
            size = Size(barWidth, size.height - barInset * 2)
        )
    }
}
