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
        // The handler is remembered per input, state and callback, so it edits the current phone
        // value.
        QueueKeypad(
            compact = compact,
            keyWidth = keyWidth,
            keyHeight = keyHeight,
            modifier = keypadModifier,
            showDot = showDot,
            showBack = showBack,
            onKey = androidx.compose.runtime.remember(input, state, function) {
                {
                        // Back drops the last character, and an empty number stays empty. Other
                        // keys are appended, non-digits are discarded, and the number is capped at
                        // 20 digits.
                        s: String ->
                    val raw = input.phone
                    function(
                        input.copy(
                            phone = when (s) {
                                "⌫" -> raw.dropLast(1)
                                else -> (raw + s).filter { c: Char -> c.isDigit() }.take(20)
                            },
                        )
                    )
                }
            },
        )
    }
}
