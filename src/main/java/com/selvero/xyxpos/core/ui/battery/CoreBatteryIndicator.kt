/*
 * Draws a battery icon on a Canvas: an outlined body with a cap at its right end. When a battery
 * is present, the body holds a fill whose width follows the charge level and whose color marks
 * low, charging or normal. A bolt is drawn over the fill while charging. When no battery is
 * present, a short dash replaces both the fill and the bolt.
 */
package com.selvero.xyxpos.core.ui.battery

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke

@Composable
fun CoreBatteryIndicator(
    modifier: Modifier,
    state: CoreBatteryState,
    color: Color,
    lowColor: Color = Color(0xFFF75A36),
    chargingColor: Color = Color(0xFF49C69D),
    lowLevel: Int = 20,
) {
    Canvas(modifier = modifier) {
        if (size.width <= 0f || size.height <= 0f) return@Canvas
        // Fits the largest 1.91:1 box in the canvas. For 100×40, width = min(100, 76.4) = 76.4,
        // height = 40, and left = 11.8.
        val width = minOf(size.width, size.height * 1.91f)
        val height = minOf(size.height, width / 1.91f)
        val left = (size.width - width) / 2f
        val top = (size.height - height) / 2f
        // The body takes 85% of the box width and the cap the other 15%. The cap is 56.5% of the
        // body height, and the outline is 9% of the height but never thinner than 1px.
        val bodyRight = left + width * 0.85f
        val capWidth = width * 0.15f
        val capHeight = height * 0.565f
        val strokeWidth = (height * 0.09f).coerceAtLeast(1f)
        val bodyRect = Rect(left, top, bodyRight, top + height)
        // Centered on the canvas, which is also the body's vertical center because the body itself
        // is centered.
        val capTop = (size.height - capHeight) / 2f

        drawRect(
            color = color,
            topLeft = bodyRect.topLeft,
            size = bodyRect.size,
            style = Stroke(width = strokeWidth),
        )
        drawRect(
            color = color,
            topLeft = Offset(bodyRight, capTop),
            size = Size(capWidth, capHeight),
            style = Stroke(width = strokeWidth),
        )

        // No battery: a dash spans 32% to 68% of the body width at mid-height, and no fill or bolt
        // is drawn.
        if (!state.present) {
            val width = bodyRight - left
            val y = bodyRect.center.y
            drawLine(
                color = color,
                start = Offset(left + width * 0.32f, y),
                end = Offset(left + width * 0.68f, y),
                strokeWidth = strokeWidth,
            )
            return@Canvas
        }

        val innerLeft = left + strokeWidth
        val innerTop = top + strokeWidth
        val bodyWidth = bodyRight - left
        val bodyHeight = bodyRect.bottom - top
        val fillWidth = (bodyWidth - strokeWidth * 2f).coerceAtLeast(0f)
        val fillHeight = (bodyHeight - strokeWidth * 2f).coerceAtLeast(0f)

        // A low level takes precedence over charging, so level 15 while charging uses lowColor.
        // The width scales linearly, so level 50 with a 60px inner width fills 30px.
        drawRect(
            color = when {
                state.level < lowLevel -> lowColor
                state.charging -> chargingColor
                else -> color
            },
            topLeft = Offset(innerLeft, innerTop),
            size = Size(fillWidth * (state.level / 100f), fillHeight),
        )

        // Bolt points are fractions of the body size, so the shape scales with the icon. It is
        // drawn in the outline color on top of the fill.
        if (state.charging) {
            val bolt = Path().apply {
                moveTo(left + bodyWidth * 0.484f, top + bodyHeight * 0.240f)
                lineTo(left + bodyWidth * 0.750f, top + bodyHeight * 0.583f)
                lineTo(left + bodyWidth * 0.589f, top + bodyHeight * 0.583f)
                lineTo(left + bodyWidth * 0.589f, top + bodyHeight * 0.783f)
                lineTo(left + bodyWidth * 0.296f, top + bodyHeight * 0.434f)
                lineTo(left + bodyWidth * 0.484f, top + bodyHeight * 0.434f)
                close()
            }
            drawPath(path = bolt, color = color)
        }
    }
}
