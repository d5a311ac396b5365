package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.pickup.PickupOrange

public final class DiningQueueTakePanelKtExternalSyntheticLambda20(
    val titleRes: Int?,
    val focused: Boolean,
    val height: Dp,
    val iconRes: Int,
    val value: String,
    val placeholder: String,
    val textColor: Color
) : Function3<Function2<Composer, Int, Unit>, Composer, Int, Unit> {
    public final override fun invoke(
        inner: Function2<Composer, Int, Unit>,
        composer: Composer,
        changed: Int
    ) {
        var dirty = changed
        if ((dirty and 6) == 0) {
            // Inner content is compared by instance, so a new lambda object counts as a change.
            dirty = dirty or if (composer.changedInstance(inner)) 4 else 2
        }
        if (composer.shouldExecute((dirty and 19) != 18, dirty and 1)) {
            val shape: RoundedCornerShape
            // Titled inputs use the shared control shape. Untitled ones get 44 scaled dp corners.
            if (titleRes != null) {
                composer.startReplaceGroup(-1302252685)
                shape = diningQueueControlShape(true, composer)
            } else {
                composer.startReplaceGroup(-1302251008)
                shape = RoundedCornerShape(sdp(44, composer))
            }
            composer.endReplaceGroup()
            Surface(
                shape = shape,
                color = Color.White,
                border = BorderStroke(sdp(if (this.focused) 2.0f else 1.5f, composer), if (this.focused) PickupOrange else QueueBorder),
                content = rememberComposableLambda(1778569993, DiningQueueTakePanelKtExternalSyntheticLambda25(this.height, this.iconRes, this.value, this.placeholder, this.textColor, inner), composer),
                composer = composer, changed = 12583296)
        } else {
            composer.skipToGroupEnd()
        }
    }
}
