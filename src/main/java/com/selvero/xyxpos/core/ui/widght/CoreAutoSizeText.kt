package com.selvero.xyxpos.core.ui.widght

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.sp

/**
 * Text drawn at [fontSize] (else the style's size) and shrunk in steps of a tenth, down to
 * [minFontSize], until it fits in [maxLines] within its bounds. Nothing is drawn until a size
 * fits or the minimum is reached, so the first frame never shows the overflowing size. The line
 * height, when the style sets one in sp, shrinks in the same ratio.
 */
@Composable
fun CoreAutoSizeText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    minFontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    textAlign: TextAlign? = null,
    maxLines: Int = 1,
    overflow: TextOverflow = TextOverflow.Clip,
    style: TextStyle = LocalTextStyle.current,
) {
    val maximumSize = when {
        fontSize.isSpecified -> fontSize
        style.fontSize.isSpecified -> style.fontSize
        else -> LocalTextStyle.current.fontSize
    }
    var scale by remember(text, maximumSize, minFontSize, maxLines) { mutableStateOf(1f) }
    var fitted by remember(text, maximumSize, minFontSize, maxLines) { mutableStateOf(false) }
    val currentSize = if (maximumSize.isSpecified) (maximumSize.value * scale).sp else maximumSize
    val lineHeight = style.lineHeight
    val scaledStyle = if (lineHeight.isSpecified && lineHeight.type == maximumSize.type) {
        style.copy(lineHeight = (lineHeight.value * scale).sp)
    } else {
        style
    }
    Text(
        text = text,
        modifier = modifier.drawWithContent { if (fitted) drawContent() },
        color = color,
        fontSize = currentSize,
        fontWeight = fontWeight,
        textAlign = textAlign,
        maxLines = maxLines.coerceAtLeast(1),
        overflow = overflow,
        softWrap = maxLines > 1,
        style = scaledStyle,
        onTextLayout = { result ->
            val canShrink = maximumSize.isSpecified && minFontSize.isSpecified &&
                currentSize.value > minFontSize.value
            if (result.hasVisualOverflow && canShrink) {
                val next = (currentSize.value * 0.9f).coerceAtLeast(minFontSize.value)
                scale = next / maximumSize.value
            } else {
                fitted = true
            }
        },
    )
}
