/*
 * Turns each drag step into new position fractions by dividing the pixel movement by the travel
 * and clamping the result to 0..1.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

internal class DiningQueueDragChange(
    private val horizontalTravel: Float,
    private val verticalTravel: Float,
    private val defaultVerticalPosition: Float,
    private val horizontalPosition: MutableFloatState,
    private val verticalPosition: MutableState<Float?>,
) : Function2<PointerInputChange, Offset, Unit> {
    override operator fun invoke(change: PointerInputChange, dragAmount: Offset) {
        change.consume()
        if (horizontalTravel > 0.0f) {
            // With 400 px of travel, a 100 px drag adds 0.25; the travel check avoids dividing by
            // zero.
            horizontalPosition.floatValue = (horizontalPosition.floatValue + dragAmount.x / horizontalTravel).coerceIn(0.0f, 1.0f)
        }
        if (verticalTravel > 0.0f) {
            // Until the first vertical drag, the default fraction is the starting point.
            val verticalFraction = verticalPosition.value ?: defaultVerticalPosition
            verticalPosition.value = (verticalFraction + dragAmount.y / verticalTravel).coerceIn(0.0f, 1.0f)
        }
    }
}
