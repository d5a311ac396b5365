/*
 * Keeps the typed text of a cash-drawer starting amount, parses it on each recomposition into a
 * non-negative money value, and passes both to a content composable that does all the drawing.
 * Save and dismiss are gated by isEnabled: while it is false the content is told it is saving, and
 * both callbacks do nothing.
 */
@file:JvmMultifileClass
@file:JvmName("RecoveryTasksDialogKt")

package com.selvero.xyxpos.setting.dialog

import androidx.compose.runtime.setValue
import androidx.compose.runtime.getValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.core.util.normalizeMoneyCharacters
import java.math.BigDecimal

@Composable
internal fun SettingCashDrawerInitialAmountDialog(
    initialAmount: BigDecimal,
    isEnabled: Boolean = false,
    onDismiss: () -> Unit,
    onConfirm: (BigDecimal?) -> Unit,
) {
    // The text is re-seeded from initialAmount whenever that value changes; between such changes,
    // only the user's edits change it.
    val amountState = remember(initialAmount) {
        mutableStateOf(CoreMoneyFormatter.formatNumber(initialAmount))
    }
    val amountText = amountState.value
    val decimalPlaces = CoreMoneyFormatter.decimalPlaces()
    // Example: text " 7 " trims to 7, is rounded to the currency's places and accepted; "-5"
    // parses but is dropped, so parsedAmount is null and a save does nothing.
    val calculation = CoreMoneyFormatter.currencyCalculation()
    // Only non-negative amounts rounded to the currency's decimal places are accepted.
    val parsedAmount = amountText
        .trim()
        .normalizeMoneyCharacters()
        .toBigDecimalOrNull()
        ?.let { value -> CoreMoneyFormatter.round(value, decimalPlaces, calculation) }
        ?.takeIf { value -> value >= BigDecimal.ZERO }
    // Keyed on parsedAmount, so the lambda is rebuilt whenever the parsed value changes and a save
    // sends the amount currently shown.
    val submitInitialAmount = remember(isEnabled, parsedAmount, onConfirm) {
        {
            if (isEnabled && parsedAmount != null) {
                onConfirm(parsedAmount)
            }
            Unit
        }
    }
    val dismissDialog = remember(isEnabled, onDismiss) {
        {
            if (isEnabled) {
                onDismiss()
            }
        }
    }
    // The body keeps no state of its own; input is disabled while the dialog is disabled.
    SettingCashDrawerInitialAmountDialogContent(
        onDismiss = dismissDialog,
        isSaving = !isEnabled,
        amountText = amountState,
        onSave = submitInitialAmount,
        parsedAmount = parsedAmount,
    )
}
