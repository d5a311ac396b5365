package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/** Keypad slot of the dining queue take panel. */
class DiningQueueTakePanelLambda5(
    private val compact: Boolean,
    private val showDot: Boolean,
    private val showBack: Boolean,
    private val state: MutableState<*>,
    private val input: DiningQueueInput,
    private val function: (DiningQueueInput) -> Unit,
) {
    @Composable
    operator fun invoke(keypadModifier: Modifier, keyWidth: Dp, keyHeight: Dp) {
        // The handler is remembered per input, state and callback, so it edits the current value
        // of the field being edited (state: true while the phone field is edited).
        QueueKeypad(
            compact,
            keyWidth,
            keyHeight,
            keypadModifier,
            showDot,
            showBack,
            androidx.compose.runtime.remember(input, state, function) {
                {
                        // The keypad's "erase" key drops the last character, and an empty number
                        // stays empty; "clear" empties the field. Other keys are appended,
                        // non-digits are discarded, and the phone is capped at 20 digits, the
                        // guest count at 3 (as the fields' own edits are).
                        s: String ->
                    val phone = state.value == true
                    val raw = if (phone) input.phone else input.guests
                    val next = when (s) {
                        "erase" -> raw.dropLast(1)
                        "clear" -> ""
                        else -> (raw + s).filter { c: Char -> c.isDigit() }.take(if (phone) 20 else 3)
                    }
                    function(if (phone) input.copy(phone = next) else input.copy(guests = next))
                }
            },
        )
    }
}
