/*
 * Computes the launcher's pixel offset from the shared position fractions and is read during
 * placement.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

internal class DiningQueueOffsetLambda(
    private val defaultVerticalPosition: Float,
    private val horizontalTravel: Float,
    private val verticalTravel: Float,
    private val dragging: MutableState<Boolean>,
    private val horizontalPosition: MutableFloatState,
    private val animatedHorizontalPosition: State<Float>,
    private val verticalPosition: MutableState<Float?>,
) : Function1<Density, IntOffset> {
    override operator fun invoke(density: Density): IntOffset {
        // A null value means the launcher has not been dragged vertically yet.
        val verticalFraction = verticalPosition.value ?: defaultVerticalPosition
        return IntOffset(
            ((if (dragging.value) horizontalPosition.floatValue else animatedHorizontalPosition.value) * horizontalTravel).roundToInt(),
            (verticalFraction * verticalTravel).roundToInt(),
        )
    }
}
