/*
 * Draws the dialog for entering the current shift's initial cash amount: a header, a single-line
 * decimal text field, and cancel and confirm buttons. The caller owns the text in amountText and
 * also owns parsing and saving, passing parsedAmount and isSaving back in on each recomposition.
 * While isSaving is true the field ignores edits and both buttons are disabled. Confirm
 * additionally needs a non-null parsedAmount.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogHeader
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.widght.CoreManagedOutlinedTextField
import com.selvero.xyxpos.ordersystem.advertisement.R

import java.math.BigDecimal

@Composable
internal fun SettingCashDrawerInitialAmountDialogContent(
    onDismiss: () -> Unit,
    isSaving: Boolean,
    amountText: MutableState<String>,
    onSave: () -> Unit,
    parsedAmount: BigDecimal?
) {
    // Taps outside do not close the dialog; in this code onDismiss is wired only to the header and
    // the cancel button.
    BaseDialog(
        onDismiss,
        config = BaseDialogConfig(
            dismissOnOutsideClick = false,
            widthDp = 661f,
            cornerRadiusDp = 20f,
            background = DialogBackground.ColorBackground(Color.White)
        )
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The header gets onDismiss whatever isSaving is, unlike the cancel button, which is
            // disabled while saving.
            CoreDialogHeader(
                title = stringResource(R.string.setting_current_shift_cash_initial_amount),
                onDismiss = onDismiss,
                startPaddingDp = 32f,
                fontSizeSp = 30,
                fontWeight = FontWeight.SemiBold
            )

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = sdp(32), vertical = sdp(28)),
                verticalArrangement = Arrangement.spacedBy(sdp(24)),
                horizontalAlignment = Alignment.Start
            ) {
                CoreManagedOutlinedTextField(
                    value = amountText.value,
                    onValueChange = {
                        if (!isSaving) {
                            // Edits are dropped while saving as well as being blocked by enabled =
                            // false, so amountText keeps the value the save is working with.
                            amountText.value = it
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isSaving,
                    singleLine = true,
                    textStyle = TextStyle(
                        color = Color(0xFF111827),
                        fontSize = ssp(26),
                        fontWeight = FontWeight.Medium
                    ),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Decimal,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = {
                            onSave()
                        }
                    )
                )

                // Both buttons are pushed to the end of the row, with cancel placed before
                // confirm.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CashInitialAmountActionButton(
                        text = stringResource(R.string.core_action_cancel),
                        primary = false,
                        enabled = !isSaving,
                        onClick = onDismiss
                    )
                    // For example, isSaving false with parsedAmount null gives enabled = false,
                    // while isSaving false with parsedAmount 12.50 gives true.
                    CashInitialAmountActionButton(
                        text = stringResource(R.string.core_action_confirm),
                        primary = true,
                        enabled = !isSaving && parsedAmount != null,
                        onClick = onSave
                    )
                }
            }
        }
    }
}
