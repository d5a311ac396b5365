/*
 * Configures a TextClock with a time zone read from Compose state and a fixed text size in scaled
 * pixels.
 */
package com.selvero.xyxpos.ordersystem.activation

import android.util.TypedValue
import android.widget.TextClock

import androidx.compose.runtime.State

internal class ActivationClockTextConfigurator(
    private val textSize: Float,
    private val timeZone: State<String>
) : (TextClock) -> Unit {
    override fun invoke(clock: TextClock) {
        // The state is read on each call, so calling again applies a changed zone.
        clock.timeZone = timeZone.value
        clock.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
    }
}
