package com.selvero.xyxpos.ad.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier

/** Recomposition callback that restarts BoardDivider with its captured arguments. */
public class DiningQueueBoardKtExternalSyntheticLambda3(
    public val lineColor: Long,
    public val horizontal: Boolean,
    public val changedFlags2: Boolean,
    public val modifier: Modifier,
    public val changed: Int,
    public val defaults: Int,
) : Function2<Any?, Any?, Any?> {

    override fun invoke(p1: Any?, p2: Any?): Any? {
        // As with BoardText, changed is ORed with 1 before updateChangedFlags, so 6 becomes 7. p2
        // is ignored.
        BoardDivider_euL9pac(lineColor, horizontal, changedFlags2, modifier, p1 as ComposerImpl, AnchoredGroupPath.updateChangedFlags(changed or 1), defaults)
        return Unit
    }
}
