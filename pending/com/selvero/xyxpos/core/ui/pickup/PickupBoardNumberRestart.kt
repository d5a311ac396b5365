package com.selvero.xyxpos.core.ui.pickup

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

import com.selvero.xyxpos.core.pickup.PickupOrder

/**
 * Restart lambda for PickupBoardNumber. Both variant branches make the same call with flag 1, so
 * the card recomposes instead of skipping.
 */
class PickupBoardNumberRestart(
    val order: PickupOrder,
    val highlightReady: Boolean,
    val compact: Boolean,
    val textColor: Long,
    val modifier: Modifier,
    changed: Int,
    val variant: Int,
) : Function2<ComposerImpl, Int, Unit> {

    override fun invoke(composer: ComposerImpl, changed: Int) {
        when (variant) {
            0 -> {
                val updatedFlags = updateChangedFlags(1)
                PickupBoardNumber(order, highlightReady, compact, textColor, modifier, composer, updatedFlags)
            }
            else -> {
                val updatedFlags = updateChangedFlags(1)
                PickupBoardNumber(order, highlightReady, compact, textColor, modifier, composer, updatedFlags)
            }
        }
    }
}
