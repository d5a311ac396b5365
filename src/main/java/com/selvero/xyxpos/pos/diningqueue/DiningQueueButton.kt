package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.ui.pickup.PickupButton
import com.selvero.xyxpos.core.ui.pickup.PickupButtonStyle

/** A button of the dining-queue pages: a pickup-style button of a fixed [height]. */
@Composable
fun DiningQueueButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: PickupButtonStyle = PickupButtonStyle.OUTLINE,
    enabled: Boolean = true,
    height: Dp = 88.dp,
) {
    PickupButton(
        text = label,
        onClick = onClick,
        modifier = modifier,
        style = style,
        enabled = enabled,
        minHeight = height.value,
        fixedHeight = true,
    )
}
