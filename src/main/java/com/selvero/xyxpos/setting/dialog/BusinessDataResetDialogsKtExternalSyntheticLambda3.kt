package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogScaffold
import com.selvero.xyxpos.core.ui.dialog.SelfPayOrderScanActionButton
import com.selvero.xyxpos.ordersystem.advertisement.R

/** Composable bodies for the unlock and action-button dialogs; [classId] selects which one [invoke] renders. */
class BusinessDataResetDialogsKtExternalSyntheticLambda3(
    val onCancel: Function0<Unit>,
    val onConfirm: Function0<Unit>,
    val classId: Int,
    extraField: Byte
) {
    // This form always selects the unlock dialog, whatever id is passed.
    constructor(
        onCancel: Function0<Unit>,
        onConfirm: Function0<Unit>,
        ignoredId: Int
    ) : this(onCancel, onConfirm, 0, 0)

    /**
     * classId 0 is the unlock dialog, 1 the scan dialog scaffold, and 2 its button row. Other ids
     * give the outline/primary button row.
     */
    @Composable
    operator fun invoke() {
        when (classId) {
            0 -> BusinessDataResetUnlockDialog(onCancel, onConfirm)
            1 -> {
                // onCancel is also the scaffold's dismiss action, so closing the dialog acts
                // like pressing cancel.
                CoreDialogScaffold(
                    title = stringResource(R.string.core_self_pay_order_scan_title),
                    onDismiss = onCancel,
                    fillMaxHeight = false,
                    spacingDp = 28f,
                    footer = { BusinessDataResetDialogsKtExternalSyntheticLambda3(onCancel, onConfirm, 2, 0)() },
                ) {
                }
            }
            2 -> {
                // Row of cancel / confirm buttons sharing the width equally. Buttons are spaced
                // 16 sdp apart and aligned to the top of the row.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(sdp(16)),
                    verticalAlignment = Alignment.Top,
                ) {
                    // With 1.0 on both buttons, each takes half of the width left after spacing.
                    SelfPayOrderScanActionButton(
                        stringResource(R.string.core_common_cancel),
                        Color(4293783021L),
                        Color(4284178278L),
                        Modifier.weight(1f),
                        onCancel,
                    )
                    SelfPayOrderScanActionButton(
                        stringResource(R.string.core_common_confirm),
                        Color(4294925312L),
                        Color.White,
                        Modifier.weight(1f),
                        onConfirm,
                    )
                }
            }
            else -> {
                // Row of outline cancel / primary confirm buttons sharing the width equally.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(sdp(16)),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Cancel is emitted before confirm, so cancel sits on the left in a
                    // left-to-right layout.
                    PrinterDialogOutlineButton(stringResource(R.string.core_common_cancel), onCancel, Modifier.weight(1f))
                    PrinterDialogPrimaryButton(stringResource(R.string.core_common_confirm), onConfirm, Modifier.weight(1f))
                }
            }
        }
    }
}
