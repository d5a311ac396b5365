/*
 * Wraps a number field's inner text field in a white Surface whose shape and border show its
 * state. Titled fields use diningQueueControlShape(true), and untitled ones get corners rounded by
 * sdp(44). The border is sdp(2) in PickupOrange when focused, and otherwise sdp(1.5) in
 * QueueBorder.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.pickup.PickupOrange

class DiningQueueTakePanelKtExternalSyntheticLambda20(
    val titleRes: Int?,
    val focused: Boolean,
    val height: Dp,
    val iconRes: Int,
    val value: String,
    val placeholder: String,
    val fontSize: TextUnit
) {
    @Composable
    operator fun invoke(inner: @Composable () -> Unit) {
        val shape: RoundedCornerShape = if (titleRes != null) {
            diningQueueControlShape(true)
        } else {
            RoundedCornerShape(sdp(44))
        }
        // The row is remembered per captured value and inner text field.
        val content = remember(height, iconRes, value, placeholder, fontSize, inner) {
            DiningQueueTakePanelLambda25(this.height.value, this.iconRes, this.value, this.placeholder, this.fontSize, inner)
        }
        // The keys of content exclude focused, so a focus change redraws only the border and
        // leaves the remembered row in place.
        Surface(
            shape = shape,
            color = Color.White,
            border = BorderStroke(sdp(if (this.focused) 2.0f else 1.5f), if (this.focused) PickupOrange else QueueBorder),
            content = { content() },
        )
    }
}
