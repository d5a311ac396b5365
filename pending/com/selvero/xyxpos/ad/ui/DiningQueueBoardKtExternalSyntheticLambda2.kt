package com.selvero.xyxpos.ad.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier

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
) : Function2<Any?, Any?, Any?> {

    override fun invoke(p1: Any?, p2: Any?): Any? {
        // The stored changed value gets its lowest bit set first, so 4 becomes 5, while defaults
        // passes through unchanged. p1 must be a ComposerImpl.
        BoardText_uJZSPwU(text, color, fontSize, modifier, maxLines, overflow, textAlign, bold, alpha, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(changed or 1), defaults)
        return Unit
    }
}
