package com.selvero.xyxpos.core.ui.widght

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit

import com.selvero.xyxpos.core.ui.text.CoreAutoSizeTextRole

/**
 * Restart block for the AnnotatedString overload. It calls CoreAutoSizeText again with the
 * captured arguments when this scope recomposes.
 */
class CoreAutoSizeTextLambda2(
    private val text: AnnotatedString,
    private val modifier: Modifier ,
    private val color: Color ,
    private val minSize: TextUnit ,
    private val maxSize: TextUnit ,
    private val weight: FontWeight?,
    private val align: TextAlign?,
    private val maxLines: Int,
    private val minimumSp: Int,
    private val maximumSp: Int,
    private val style: TextStyle?,
    private val role: CoreAutoSizeTextRole,
    private val changed: Int,
    private val changedSecond: Int,
): Function2<Composer, Int, Unit> {
    override operator fun invoke(p1: Composer, p2: Int) {
        // Bit 0 is set on the changed flags so the call runs again instead of being skipped. No
        // default mask is passed here.
        CoreAutoSizeText(
            text = text,
            modifier = modifier,
            color = color,
            minSize = minSize,
            maxSize = maxSize,
            weight = weight,
            align = align,
            maxLines = maxLines,
            minimumSp = minimumSp,
            maximumSp = maximumSp,
            style = style,
            role = role,
            composer = p1,
            changed = updateChangedFlags(changed or 0x1),
            changed1 = updateChangedFlags(changedSecond)
        )
    }
}
