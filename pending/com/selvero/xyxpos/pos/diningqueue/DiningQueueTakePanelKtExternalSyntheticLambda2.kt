package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.Dp
import com.selvero.xyxpos.ordersystem.advertisement.R

public final class DiningQueueTakePanelKtExternalSyntheticLambda2(
    val input: DiningQueueInput,
    val height: Dp,
    val focused: Boolean,
    val iconRes: Int,
    val editingPhone: MutableState<Boolean>,
    val keyboardController: SoftwareKeyboardController?,
    val onInputChange: (DiningQueueInput) -> Unit,
    val showLabel: Boolean,
    val variant: Int
) : Function3<Modifier, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    public final override fun invoke(inputModifier: Modifier, composer: Composer, changed: Int) {
        // Variant 0 builds the guests field and any other value builds the phone field. The
        // branches differ only in field, strings, icon and handler variants.
        when (variant) {
            // Guests input
            0 -> {
                var dirty = changed
                if ((dirty and 6) == 0) {
                    dirty = dirty or if (composer.changed(inputModifier)) 4 else 2
                }
                if (composer.shouldExecute((dirty and 19) != 18, dirty and 1)) {
                    // While focused, exactly one of the two fields shows focus, chosen by
                    // editingPhone.
                    val guestsFocused = !editingPhone.value && focused
                    val label: Int? = if (showLabel) R.string.queue_guests else null
                    // Uses `or`, not `||`, so both changed() calls always run and keep their slot
                    // order from one composition to the next.
                    val invalidateClick = composer.changed(editingPhone) or composer.changed(keyboardController)
                    var onClick = composer.rememberedValue()
                    // The click handler is kept across recompositions and rebuilt only when
                    // editingPhone or the keyboard controller changes.
                    if (invalidateClick || onClick == Composer.Empty) {
                        onClick = DiningQueueTakePanelKtExternalSyntheticLambda13(keyboardController, editingPhone, 1)
                        composer.updateRememberedValue(onClick)
                    }
                    val invalidateChange = composer.changed(onInputChange) or composer.changed(input)
                    var onValueChange = composer.rememberedValue()
                    // Rebuilt when the callback or input changes, so the handler never holds an
                    // older input.
                    if (invalidateChange || onValueChange == Composer.Empty) {
                        onValueChange = DiningQueueTakePanelKtExternalSyntheticLambda6(onInputChange, input, 2)
                        composer.updateRememberedValue(onValueChange)
                    }
                    // The modifier's dirty bits (1-3) are shifted by 18 into bits 19-21
                    // (0x380000), the slot of the seventh parameter, inputModifier.
                    QueueNumberInput(input.guests, R.string.queue_guest_prompt, R.drawable.queue_guests, height,
                        guestsFocused, focused, inputModifier, iconRes, label, onClick as () -> Unit,
                        onValueChange as (String) -> Unit, composer, (dirty shl 18) and 0x380000)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            // Phone input
            else -> {
                var dirty = changed
                if ((dirty and 6) == 0) {
                    dirty = dirty or if (composer.changed(inputModifier)) 4 else 2
                }
                if (composer.shouldExecute((dirty and 19) != 18, dirty and 1)) {
                    // Mirrors the guests branch with the focus condition inverted.
                    val phoneFocused = editingPhone.value && focused
                    val label: Int? = if (showLabel) R.string.queue_phone else null
                    val invalidateClick = composer.changed(editingPhone) or composer.changed(keyboardController)
                    var onClick = composer.rememberedValue()
                    if (invalidateClick || onClick == Composer.Empty) {
                        onClick = DiningQueueTakePanelKtExternalSyntheticLambda13(keyboardController, editingPhone, 0)
                        composer.updateRememberedValue(onClick)
                    }
                    val invalidateChange = composer.changed(onInputChange) or composer.changed(input)
                    var onValueChange = composer.rememberedValue()
                    if (invalidateChange || onValueChange == Composer.Empty) {
                        onValueChange = DiningQueueTakePanelKtExternalSyntheticLambda6(onInputChange, input, 1)
                        composer.updateRememberedValue(onValueChange)
                    }
                    QueueNumberInput(input.phone, R.string.queue_phone_prompt, R.drawable.queue_phone, height,
                        phoneFocused, focused, inputModifier, iconRes, label, onClick as () -> Unit,
                        onValueChange as (String) -> Unit, composer, (dirty shl 18) and 0x380000)
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
