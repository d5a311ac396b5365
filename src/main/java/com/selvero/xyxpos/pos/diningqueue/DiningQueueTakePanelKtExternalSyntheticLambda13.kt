/*
 * Click handler that picks which number field is edited and hides the software keyboard. Variant 0
 * selects the phone field and any other variant selects the guests field. A null keyboard
 * controller leaves only the state change.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

public final class DiningQueueTakePanelKtExternalSyntheticLambda13(
    val keyboardController: SoftwareKeyboardController?,
    val editingPhone: MutableState<Boolean>,
    val variant: Int
) : Function0<Unit> {
    public final override fun invoke() {
        when (variant) {
            // Switches editing to the phone input
            0 -> {
                editingPhone.value = true
                keyboardController?.hide()
            }
            // Switches editing to the guests input
            else -> {
                editingPhone.value = false
                keyboardController?.hide()
            }
        }
    }
}
