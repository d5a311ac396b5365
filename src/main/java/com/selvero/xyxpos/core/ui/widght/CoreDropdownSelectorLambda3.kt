/*
 * Draws one dropdown row's label, plus a description line when there is one, colored by the row's
 * enabled and selected state. A null style falls back to LocalTextStyle, and the explicit size and
 * color arguments override that style's values.
 */
package com.selvero.xyxpos.core.ui.widght

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

import com.selvero.xyxpos.core.ui.adapt.sdp

class CoreDropdownSelectorLambda3(
    private val enabled: Boolean,
    private val selected: Boolean,
    private val textColor: Color,
    private val description: String?,
    private val labelOf: (Any?) -> String,
    private val item: Any?,
    private val textSize: TextUnit,
    private val style: TextStyle?,
    private val spacing: Dp?,
) {
    @Composable
    operator fun invoke() {
        // Disabled wins over selected: a disabled selected row still gets the disabled color,
        // while an enabled selected row gets the fixed accent color.
        val color = when {
            !enabled -> Color(CoreDropdownMenuDefaults.DisabledTextColor.toULong())
            !selected -> textColor
            else -> Color(0xFFFF6B1A)
        }
        if (description != null && !description.isBlank()) {
            // Label with a smaller secondary line below it
            Column(
                verticalArrangement = Arrangement.spacedBy(sdp(4)),
                horizontalAlignment = Alignment.Start,
            ) {
                // With a textSize of 16.sp, the label's line height is 20.8.sp, and the
                // description below uses 14.4.sp text on 19.2.sp lines.
                Text(
                    text = labelOf(item),
                    color = color,
                    fontSize = textSize,
                    lineHeight = textSize * 1.3f,
                    style = style ?: LocalTextStyle.current,
                )
                // The description stays grey unless spacing is set and the row is disabled; in
                // that case it takes the row's disabled color.
                Text(
                    text = description,
                    color = if (spacing == null || enabled) Color(0xFF6A7282) else color,
                    fontSize = textSize * 0.9f,
                    lineHeight = textSize * 1.2f,
                    style = style ?: LocalTextStyle.current,
                )
            }
        } else {
            // Only this form also shows selection by weight: SemiBold when selected, otherwise the
            // style's weight or Normal.
            Text(
                text = labelOf(item),
                fontSize = textSize,
                color = color,
                fontWeight = if (selected) {
                    FontWeight.SemiBold
                } else {
                    style?.fontWeight ?: FontWeight.Normal
                },
                style = style ?: LocalTextStyle.current,
            )
        }
    }
}
