package com.selvero.xyxpos.core.ui.pickup

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

/**
 * Re-runs PickupBoardColumn with the captured arguments when its scope is invalidated. OR-ing 1
 * into the saved flags makes the call execute instead of skipping.
 */
class PickupBoardColumnRestart(
    val title: String,
    val orders: List<*>,
    val highlightReady: Boolean,
    val compact: Boolean,
    val subtitle: String,
    val textColor: Long,
    val modifier: Modifier,
    val stretchHeight: Boolean,
    val changedFlags: Int,
    val defaultFlags: Int,
) : Function2<ComposerImpl, Int, Unit> {

    override fun invoke(composer: ComposerImpl, changed: Int) {
        val updatedFlags = updateChangedFlags(changedFlags or 1)
        PickupBoardColumn(
            title,
            orders,
            highlightReady,
            compact,
            subtitle,
            textColor,
            modifier,
            stretchHeight,
            composer,
            updatedFlags,
            defaultFlags,
        )
    }
}
