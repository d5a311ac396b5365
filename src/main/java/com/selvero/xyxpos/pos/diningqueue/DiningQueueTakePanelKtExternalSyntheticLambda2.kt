/*
 * Draws one of the two queue number fields through QueueNumberInput: guests for variant 0, phone
 * otherwise. The shared editingPhone state decides which field looks focused, so while focused is
 * true exactly one of the pair does. Clicks go to a Lambda13 handler that moves editing to this
 * field. Edits go to DiningQueueTakePanelLambda6, built from onInputChange, the current input and
 * a selector (2 for guests, 1 for phone).
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.Dp
import com.selvero.xyxpos.ordersystem.advertisement.R

class DiningQueueTakePanelKtExternalSyntheticLambda2(
    val input: DiningQueueInput,
    val height: Dp,
    val focused: Boolean,
    val iconRes: Int,
    val editingPhone: MutableState<Boolean>,
    val keyboardController: SoftwareKeyboardController?,
    val onInputChange: (DiningQueueInput) -> Unit,
    val showLabel: Boolean,
    val variant: Int
) {
    @Composable
    operator fun invoke(inputModifier: Modifier) {
        when (variant) {
            // Guests input
            0 -> {
                // Guests look focused only while the panel is focused and the phone field is not
                // being edited.
                val guestsFocused = !editingPhone.value && focused
                val label: Int? = if (showLabel) R.string.queue_guests else null
                // Keyed on the state and controller, so the same handler survives recompositions;
                // variant 1 sets editingPhone to false.
                val onClick = remember(editingPhone, keyboardController) {
                    DiningQueueTakePanelKtExternalSyntheticLambda13(keyboardController, editingPhone, 1)
                }
                // Keyed on input, so the edit callback is rebuilt with the current input whenever
                // it changes.
                val onValueChange = remember(onInputChange, input) {
                    DiningQueueTakePanelLambda6(onInputChange, input, 2)
                }
                QueueNumberInput(input.guests, R.string.queue_guest_prompt, R.drawable.queue_guests, height,
                    guestsFocused, focused, inputModifier, iconRes, label, onClick,
                    onValueChange)
            }
            // Phone input
            else -> {
                // Phone looks focused only while editingPhone is true and the panel is focused.
                val phoneFocused = editingPhone.value && focused
                val label: Int? = if (showLabel) R.string.queue_phone else null
                val onClick = remember(editingPhone, keyboardController) {
                    DiningQueueTakePanelKtExternalSyntheticLambda13(keyboardController, editingPhone, 0)
                }
                val onValueChange = remember(onInputChange, input) {
                    DiningQueueTakePanelLambda6(onInputChange, input, 1)
                }
                QueueNumberInput(input.phone, R.string.queue_phone_prompt, R.drawable.queue_phone, height,
                    phoneFocused, focused, inputModifier, iconRes, label, onClick,
                    onValueChange)
            }
        }
    }
}
