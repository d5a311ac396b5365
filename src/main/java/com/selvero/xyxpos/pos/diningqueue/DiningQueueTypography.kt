/*
 * Wraps Material 3 Text so dining-queue screens share DiningQueueTextStyle as a base, and defines
 * the colours they draw with. Only fontSize is required; colour defaults to QueueInk and weight to
 * Normal.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import com.selvero.xyxpos.core.ui.diningqueue.DiningQueueTextStyle

@Composable
internal fun QueueText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = QueueInk,
    fontSize: TextUnit,
    lineHeight: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight = FontWeight.Normal,
    textAlign: TextAlign = TextAlign.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    fontFamily: FontFamily? = null,
) {
    // Explicit arguments here override the matching style fields, so an unspecified line height,
    // an unspecified alignment and a null font family fall back to DiningQueueTextStyle.
    androidx.compose.material3.Text(
        text = text,
        modifier = modifier,
        color = color,
        style = DiningQueueTextStyle,
        fontSize = fontSize,
        lineHeight = lineHeight,
        fontWeight = fontWeight,
        fontFamily = fontFamily,
        textAlign = textAlign,
        maxLines = maxLines,
        overflow = overflow,
    )
}

/**
 * Default QueueText colour, also tinted into WaveSource's band; every palette value here is fully
 * opaque ARGB.
 */
internal val QueueInk = Color(0xFF191919)
internal val QueueMuted = Color(0xFF828487)
internal val QueueTile = Color(0xFFF8F9FD)
internal val QueueSoft = Color(0xFFFFF0E6)
internal val QueueBorder = Color(0xFFE4E4E4)
internal val QueueAccentText = Color(0xFFAA4207)
internal val QueuePageBackground = Color(0xFFF1F3F6)

internal val QueueSuccess = Color(0xFF00AF87)

internal val QueuePlaceholder = Color(0xFFB8B8BC)

internal val QueueDanger = Color(0xFFE8453C)
