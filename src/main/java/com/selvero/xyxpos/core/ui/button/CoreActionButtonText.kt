/*
 * Draws a button label either as a small spinner or as centred auto-sized text in the action role.
 * Loading takes precedence: the spinner replaces the label entirely, and the function returns
 * before any text is composed.
 */
package com.selvero.xyxpos.core.ui.button

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.text.CoreAutoSizeTextRole
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText

/**
 * A button's label: centred, shrunk to fit in the action role; one line unless it may wrap. While
 * loading, a small spinner in the label colour takes its place.
 */
@Composable
fun CoreActionButtonText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = ssp(24),
    fontWeight: FontWeight? = null,
    softWrap: Boolean = true,
    loading: Boolean = false,
    fontSizeSp: TextUnit = fontSize,
    minFontSize: TextUnit = TextUnit.Unspecified,
    maxLines: Int = if (softWrap) 2 else 1,
    style: TextStyle = TextStyle.Default,
) {
    // The spinner takes the caller's modifier with a fixed size added, so padding or alignment
    // meant for the label applies to it too.
    if (loading) {
        CircularProgressIndicator(
            modifier = modifier.size(sdp(24)),
            color = color,
            strokeWidth = sdp(3),
        )
        return
    }
    // fontSizeSp, not fontSize, is what reaches the text. It defaults to fontSize, so setting
    // either one alone gives that size, and a set fontSizeSp wins. maxLines defaults from softWrap
    // (2 when wrapping is allowed, 1 otherwise), and softWrap itself is not passed on.
    CoreAutoSizeText(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = fontSizeSp,
        fontWeight = fontWeight,
        textAlign = TextAlign.Center,
        minFontSize = minFontSize,
        maxLines = maxLines,
        style = style,
        role = CoreAutoSizeTextRole.ACTION,
    )
}
