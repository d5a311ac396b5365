package com.selvero.xyxpos.core.ui.device

import com.selvero.xyxpos.core.ui.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier

/**
 * Restart entry for the option card. It re-invokes the card with the same arguments when that
 * scope is recomposed on its own.
 */
class DevicePurposeOptionCardUpdate(
    val option: CoreDevicePurposeOption,
    val selected: Boolean,
    val onClick: Function0<Unit>,
    val modifier: Modifier?,
    val scale: Float,
    val isCompact: Boolean,
    val flags: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        val impl = composer as ComposerImpl
        // OR-ing 1 sets the force bit, so the card runs again instead of skipping.
        val updatedFlags = AnchoredGroupPath.updateChangedFlags(flags or 1)
        CoreMandatoryUpdatePanelKt.CoreDevicePurposeOptionCard(
            option, selected, onClick, modifier, scale, isCompact, impl, updatedFlags,
        )
    }
}
