package com.selvero.xyxpos.core.ui.pickup

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.pickup.PickupSnapshot

/**
 * One lambda type for several uses. Variant 0 is the board's content slot, 1 restarts
 * PickupBoard, and any other value restarts PickupBoardContent.
 */
class PickupBoardContentLambda(
    val snapshot: PickupSnapshot,
    val config: PickupScreenConfig,
    val modifier: Modifier,
    changed: Int,
    val variant: Int,
) {

    /**
     * Defaults to variant 0, the content slot, with no changed flags.
     */
    constructor(snapshot: PickupSnapshot, config: PickupScreenConfig, modifier: Modifier) :
        this(snapshot, config, modifier, 0, 0)

    @Composable
    operator fun invoke() {
        when (variant) {
            0 -> {
                PickupBoardContent(snapshot, config, modifier)
            }
            1 -> {
                PickupBoard(snapshot, config, modifier)
            }
            else -> {
                PickupBoardContent(snapshot, config, modifier)
            }
        }
    }
}
