package com.selvero.xyxpos.pos.pickup

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.selvero.xyxpos.pos.diningqueue.PickupIconButton

/**
 * The changed argument is accepted but not stored.
 */
class PickupTopBarActionLambda(
    val iconRes: Int,
    @Suppress("UNUSED_PARAMETER") changed: Int,
    val defaultMask: Int,
    val tint: Long,
    val label: String,
    val onClick: () -> Unit,
) {
    /**
     * Restart entry: the top-bar action (PickupIconButton with a tint) is re-entered with the
     * captured icon, tint, label and click.
     */
    @Composable
    operator fun invoke() {
        PickupIconButton(iconRes, label, onClick, Color(tint.toULong()))
    }
}
