/*
 * Picks a fill, text and border colour for a pill-shaped pickup-code button from its style, its
 * enabled flag and optional override colours, then draws it as a Surface that holds a clickable
 * Row with one text label. The colour triple is resolved first, and the stroke is derived from the
 * style and that border colour. Sizes pass through sdp and ssp before layout. Callers must always
 * pass modifier and enabled, since neither has a default.
 */
package com.selvero.xyxpos.core.ui.pickup

import com.selvero.xyxpos.core.ui.button.CoreActionButtonText
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp

/**
 * 自提码按钮样式系统。
 *
 * - PRIMARY：橙底白字，无描边
 * - OUTLINE：白底橙字橙描边
 * - SOFT：淡橙底橙字，无描边
 * - NEUTRAL：白底深色字灰描边
 *
 * 禁用时统一为灰底灰字；传入 overrideColors 时底色和字色取自它。
 */

internal val PickupOrange = Color(0xFFFF5C00)

@Composable
fun PickupButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier,
    style: PickupButtonStyle = PickupButtonStyle.OUTLINE,
    enabled: Boolean,
    minHeight: Float = 72f,
    fontSize: Int = 24,
    contentSpacing: Float = 20f,
    fixedHeight: Boolean = false,
    contentPadding: PaddingValues? = null,
    minTextSize: TextUnit = TextUnit.Unspecified,
    maxLines: Int = 3,
    shape: Shape = RoundedCornerShape(sdp(99)),
    overrideColors: ButtonColors? = null,
    overrideBorderWidth: Float = 1f,
    overrideTextStyle: TextStyle = TextStyle.Default,
) {
    val orange = PickupOrange

    // Override colours take priority over the style for fill and text in both states. When the
    // button is enabled, the border is orange only for OUTLINE and grey for every other style.
    val (container, content, border) = when {
        overrideColors != null -> {
            if (enabled) {
                Triple(
                    overrideColors.containerColor,
                    overrideColors.contentColor,
                    if (style == PickupButtonStyle.OUTLINE) orange else Color(0xFFE4E4E4),
                )
            } else {
                Triple(

                    overrideColors.disabledContainerColor,
                    overrideColors.disabledContentColor,
                    Color(0xFFE4E4E4),
                )
            }
        }

        // This branch is reached only when overrideColors is null, so every style looks the same
        // when disabled.
        !enabled -> Triple(Color(0xFFE4E4E4), Color(0xFF9C9C9C), Color(0xFFE4E4E4))
        else -> when (style) {
            PickupButtonStyle.PRIMARY -> Triple(orange, Color.White, orange)
            PickupButtonStyle.OUTLINE -> Triple(Color.White, orange, orange)
            PickupButtonStyle.NEUTRAL -> Triple(Color(0xFFFFFFFF), Color(0xFF19191C), Color(0xFFE4E4E4))
            PickupButtonStyle.SOFT -> Triple(Color(0xFFFFEEE5), orange, Color(0xFFE4E4E4))
        }
    }

    // A stroke is drawn only for enabled OUTLINE and NEUTRAL buttons, so the border colour chosen
    // above is unused for PRIMARY, SOFT and every disabled button, even with overrideColors.
    val borderStroke = if (!enabled || style == PickupButtonStyle.PRIMARY || style == PickupButtonStyle.SOFT) {
        null
    } else {
        // OUTLINE is always 2 sdp wide and ignores overrideBorderWidth; only NEUTRAL uses it, 1 by
        // default.
        BorderStroke(if (style == PickupButtonStyle.OUTLINE) sdp(2) else sdp(overrideBorderWidth), border)
    }

    // The Surface only paints the shape, fill and border. Clicks are handled by the inner Row.
    Surface(
        modifier = modifier,
        shape = shape,
        color = container,
        border = borderStroke,
    ) {
        // clickable comes before padding, so the padded area around the text is part of the touch
        // target. With enabled false, the Row ignores clicks and reports itself as a disabled
        // button. heightIn sets only a lower bound in both cases: fixedHeight uses sdp(minHeight)
        // as given, and otherwise sdpAtLeast also receives 44.
        Row(
            modifier = Modifier
                .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
                .heightIn(min = if (fixedHeight) sdp(minHeight) else sdpAtLeast(minHeight, 44f))
                .padding(contentPadding ?: PaddingValues(horizontal = sdp(20), vertical = sdp(10))),

            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(sdp(8), Alignment.CenterHorizontally),
        ) {
            val targetFontSize = ssp(fontSize)
            // 最小字号比目标字号还大时，直接用最小字号
            val minSize = if (minTextSize.isSp && minTextSize.value > targetFontSize.value) {
                minTextSize
            } else {
                targetFontSize
            }
            // fontSize receives the larger of the two sizes, while minFontSize still gets the raw
            // minTextSize, which may be Unspecified. The style check uses equality, so a passed
            // style equal to TextStyle.Default counts as no override.
            CoreActionButtonText(
                text = text,
                color = content,
                fontSize = minSize,
                minFontSize = minTextSize,
                fontWeight = FontWeight.Medium,
                maxLines = maxLines,
                style = if (overrideTextStyle != TextStyle.Default) {
                    overrideTextStyle
                } else if (minTextSize == TextUnit.Unspecified) {
                    // This applies only when there is neither a custom style nor a minimum size.
                    // With the default fontSize of 24, the line height becomes ssp(36f), one and a
                    // half times the nominal size.
                    TextStyle(lineHeight = ssp(fontSize * 1.5f))
                } else {
                    TextStyle.Default
                },
            )

        }
    }
}
