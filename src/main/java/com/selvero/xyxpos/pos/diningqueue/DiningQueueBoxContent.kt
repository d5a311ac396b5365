/*
 * Draws the draggable dining-queue launcher inside a constrained box and keeps its position as
 * fractions of the free space. The box size is clamped to the container, which leaves horizontal
 * and vertical travel in pixels. These travels, the default vertical fraction and the shared
 * position states feed an offset lambda for placement and a drag handler for gestures. Both read
 * and write the same states, so a drag moves the launcher and the offset follows it.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast

/**
 * The caller owns the position and dragging states; horizontalPosition is a fraction from 0 to 1,
 * and a null verticalPosition means the default fraction is used.
 */
@Composable
internal fun BoxWithConstraintsScope.DiningQueueBoxContent(
    preferredHeight: Dp,
    horizontalPosition: MutableFloatState,
    animatedHorizontalPosition: State<Float>,
    verticalPosition: MutableState<Float?>,
    defaultVerticalPositionDp: Dp,
    dragging: MutableState<Boolean>,
    text: String,
    onClick: () -> Unit,
    subtitle: String,
    number: Int,
) {
    val sizeDp = sdpAtLeast(68.0f, 190)
    val maxBoxWidthDp = minOf(sizeDp, maxWidth).value
    val maxBoxHeightDp = minOf(preferredHeight, maxHeight).value
    val density = LocalDensity.current
    // Travel is the container size minus the box size, so it is zero when the box fills the
    // container; it is converted to pixels because drag amounts arrive in pixels.
    val maxOffsetXPx = with(density) { (maxWidth - maxBoxWidthDp.dp).toPx() }
    val maxOffsetYPx = with(density) { (maxHeight - maxBoxHeightDp.dp).toPx() }
    val defaultVerticalPositionPx = with(density) { defaultVerticalPositionDp.toPx() }
    // Fraction of the vertical travel at which the launcher sits before it is dragged.
    val defaultVerticalPosition = if (maxOffsetYPx > 0.0f) {
        // The fraction is measured from the bottom: with 500 px of travel and a 100 px default, 1
        // - 0.2 gives 0.8. A default larger than the travel would go negative, so it is clamped to
        // 0.
        val it = 1.0f - defaultVerticalPositionPx / maxOffsetYPx
        if (it < 0.0f) 0.0f else it
    } else {
        0.0f
    }
    val offset = remember(
        horizontalPosition,
        animatedHorizontalPosition,
        verticalPosition,
        defaultVerticalPosition,
        maxOffsetXPx,
        maxOffsetYPx,
    ) {
        DiningQueueOffsetLambda(defaultVerticalPosition, maxOffsetXPx, maxOffsetYPx, dragging, horizontalPosition, animatedHorizontalPosition, verticalPosition)
    }
    // The lambda form of absoluteOffset reads the position states during placement, so drags move
    // the box without rebuilding this content.
    val launcherModifier =
        Modifier.absoluteOffset(offset).size(maxBoxWidthDp.dp, maxBoxHeightDp.dp).testTag("dining-queue-list-launcher")
    val dragHandler = remember(
        horizontalPosition,
        animatedHorizontalPosition,
        maxOffsetXPx,
        maxOffsetYPx,
        verticalPosition,
        defaultVerticalPosition,
    ) {
        DiningQueueDragHandler(maxOffsetXPx, maxOffsetYPx, defaultVerticalPosition, dragging, verticalPosition, horizontalPosition, animatedHorizontalPosition)
    }
    val draggableModifier =
        launcherModifier.pointerInput(maxOffsetXPx, maxOffsetYPx, defaultVerticalPosition, block = dragHandler)
    val shape = diningQueueControlShape(true)
    val containerColor = Color.White
    val border = BorderStroke(sdpAtLeast(1.0f, 2), QueueBorder)
    Surface(
        modifier = draggableModifier,
        shape = shape,
        color = containerColor,
        shadowElevation = sdpAtLeast(2.0f, 8),
        border = border,
    ) {
        // Taps run onClick here, while drags are picked up by the detector on the Surface.
        Column(
            modifier = Modifier.fillMaxSize().clickable(onClick = onClick),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Text(text = text)
            Text(text = number.toString())
            Text(text = subtitle)
        }
    }
}
