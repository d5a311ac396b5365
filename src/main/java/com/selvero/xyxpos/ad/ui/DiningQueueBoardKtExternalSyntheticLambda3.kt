package com.selvero.xyxpos.ad.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** Recomposition callback that restarts BoardDivider with its captured arguments. */
public class DiningQueueBoardKtExternalSyntheticLambda3(
    public val lineColor: Long,
    public val horizontal: Boolean,
    public val changedFlags2: Boolean,
    public val modifier: Modifier,
    public val changed: Int,
    public val defaults: Int,
) : @Composable () -> Unit {

    // The captured values go to BoardDivider's parameters in their order: colour, dense, compact.
    @Composable
    override fun invoke() {
        BoardDivider(Color(lineColor.toULong()), horizontal, changedFlags2, modifier)
    }
}
