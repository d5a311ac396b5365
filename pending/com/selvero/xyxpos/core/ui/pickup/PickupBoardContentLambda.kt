package com.selvero.xyxpos.core.ui.pickup

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.pickup.PickupSnapshot

/**
 * One lambda type for several uses. Variant 0 is a content slot that may skip, 1 restarts
 * PickupBoard, and any other value restarts PickupBoardContent.
 */
class PickupBoardContentLambda(
    val snapshot: PickupSnapshot,
    val config: PickupScreenConfig,
    val modifier: Modifier,
    changed: Int,
    val variant: Int,
) : Function2<ComposerImpl, Int, Unit> {

    /**
     * Defaults to variant 0, the skippable content slot, with no changed flags.
     */
    constructor(snapshot: PickupSnapshot, config: PickupScreenConfig, modifier: Modifier) :
        this(snapshot, config, modifier, 0, 0)

    override fun invoke(composer: ComposerImpl, changed: Int) {
        when (variant) {
            0 -> {
                // The content is skipped only when the flags say unchanged and the composer allows
                // it.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    PickupBoardContent(snapshot, config, modifier, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            1 -> {
                val updatedFlags = updateChangedFlags(9)
                PickupBoard(snapshot, config, modifier, composer, updatedFlags)
            }
            else -> {
                val updatedFlags = updateChangedFlags(1)
                PickupBoardContent(snapshot, config, modifier, composer, updatedFlags)
            }
        }
    }
}
