package com.selvero.xyxpos.core.ui.widght

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit

import com.selvero.xyxpos.core.ui.text.CoreAutoSizeTextRole

/**
 * Restart block for the String overload. It calls CoreAutoSizeText again with the same captured
 * arguments when this scope recomposes.
 */
class CoreAutoSizeTextLambda0(
    private val text: String,
    private val modifier: Modifier ,
    private val color: Color ,
    private val minSize: TextUnit ,
    private val maxSize: TextUnit ,
    private val weight: FontWeight?,
    private val align: TextAlign?,
    private val maxLines: Int,
    private val minimumSp: Int,
    private val maximumSp: TextOverflow,
    private val style: TextStyle?,
    private val role: CoreAutoSizeTextRole,
    private val changed: Int,
    private val changedSecond: Int,
    private val mask: Int,
){
    @Composable
    operator fun invoke() {
        // The captured values go to CoreAutoSizeText in its parameter order (minSize and maxSize
        // are its fontSize and minFontSize, minimumSp its expandedMaxLines, maximumSp its
        // overflow; a null style is the default style).
        CoreAutoSizeText(
            text,
            modifier,
            color,
            minSize,
            maxSize,
            weight,
            align,
            maxLines,
            minimumSp,
            maximumSp,
            style ?: TextStyle.Default,
            role,
        )
    }
}
