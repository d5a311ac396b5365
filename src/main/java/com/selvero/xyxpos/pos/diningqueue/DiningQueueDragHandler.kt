/*
 * Runs drag detection for the launcher. At drag start it copies the animated horizontal value into
 * the raw state and marks dragging. Each move then goes to DiningQueueDragChange, and an end or a
 * cancel clears dragging and rounds the horizontal fraction.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.roundToInt

internal class DiningQueueDragHandler(
    private val horizontalTravel: Float,
    private val verticalTravel: Float,
    private val defaultVerticalPosition: Float,
    private val dragging: MutableState<Boolean>,
    private val verticalPosition: MutableState<Float?>,
    private val horizontalPosition: MutableFloatState,
    private val animatedHorizontalPosition: State<Float>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Snap to the nearest side once the drag ends or is cancelled.
        val finishDrag = {
            dragging.value = false
            horizontalPosition.floatValue = horizontalPosition.floatValue.roundToInt().toFloat()
        }
        detectDragGestures(
            onDragStart = {
                horizontalPosition.floatValue = animatedHorizontalPosition.value
                dragging.value = true
            },
            onDragEnd = finishDrag,
            onDragCancel = finishDrag,
            onDrag = DiningQueueDragChange(horizontalTravel, verticalTravel, defaultVerticalPosition, horizontalPosition, verticalPosition),
        )
    }
}
