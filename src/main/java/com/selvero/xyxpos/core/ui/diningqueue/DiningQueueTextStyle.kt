/*
 * Builds a shared Compose text style from TextStyle.Default, using a three-weight font family from
 * resources, a line height of 1.5 times the font size, and lines centered in that height.
 */
package com.selvero.xyxpos.core.ui.diningqueue

import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.em
import com.selvero.xyxpos.ordersystem.advertisement.R

/**
 * With a 20sp font each line takes 30sp, and Trim.None keeps the extra space above the first line
 * and below the last.
 */
val DiningQueueTextStyle = TextStyle.Default.copy(
    fontFamily = FontFamily(
        Font(R.font.dining_queue_regular, FontWeight.Normal),
        Font(R.font.dining_queue_medium, FontWeight.Medium),
        Font(R.font.dining_queue_bold, FontWeight.Bold)
    ),
    letterSpacing = 0.em,
    lineHeight = 1.5.em,
    platformStyle = PlatformTextStyle(),
    lineHeightStyle = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.None
    )
)
