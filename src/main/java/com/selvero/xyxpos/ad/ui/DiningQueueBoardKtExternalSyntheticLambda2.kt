@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.selvero.xyxpos.ad.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign

/** Recomposition callback that restarts BoardText with its captured arguments. */
public class DiningQueueBoardKtExternalSyntheticLambda2(
    public val text: String,
    public val color: Long,
    public val fontSize: Float,
    public val modifier: Modifier,
    public val maxLines: Boolean,
    public val overflow: Int,
    public val textAlign: Int,
    public val bold: Boolean,
    public val alpha: Boolean,
    public val changed: Int,
    public val defaults: Int,
) : @Composable () -> Unit {

    // The captured values go to BoardText's parameters in their order: bold, alignment, line
    // count, medium, numeric.
    @Composable
    override fun invoke() {
        BoardText(text, Color(color.toULong()), fontSize, modifier, maxLines, TextAlign(overflow), textAlign, bold, alpha)
    }
}
