package com.selvero.xyxpos.core.ui.pickup

import com.selvero.xyxpos.core.ui.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.core.pickup.PickupLayout

// Restarts PickupLayoutChoice with the arguments captured from its last composition.
class PickupLayoutChoiceContent(
    val layout: PickupLayout,
    val selected: Boolean,
    val onClick: () -> Unit,
    val modifier: Modifier,
    val compact: Boolean,
    val badge: Int?,
    val checkable: Boolean,
    val changed: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, flags: Int) {
        // OR-ing 1 into the captured changed flags forces the body to run instead of being
        // skipped. The flags argument itself is never read.
        PickupLayoutChoice(layout, selected, onClick, modifier, compact, badge, checkable, composer as ComposerImpl, AnchoredGroupPath.updateChangedFlags(changed or 1))
    }
}
