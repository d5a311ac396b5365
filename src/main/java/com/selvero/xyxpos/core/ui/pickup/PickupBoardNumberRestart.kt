package com.selvero.xyxpos.core.ui.pickup

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.selvero.xyxpos.core.pickup.PickupOrder

/**
 * Restart lambda for PickupBoardNumber. Both variant branches make the same call, so the card
 * recomposes instead of skipping.
 */
class PickupBoardNumberRestart(
    val order: PickupOrder,
    val highlightReady: Boolean,
    val compact: Boolean,
    val textColor: Long,
    val modifier: Modifier,
    changed: Int,
    val variant: Int,
) {

    @Composable
    operator fun invoke() {
        // textColor is the packed colour value the bytecode carries for PickupBoardNumber's Color.
        when (variant) {
            0 -> {
                PickupBoardNumber(order, highlightReady, compact, Color(textColor.toULong()), modifier)
            }
            else -> {
                PickupBoardNumber(order, highlightReady, compact, Color(textColor.toULong()), modifier)
            }
        }
    }
}
