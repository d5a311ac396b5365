/*
 * Shows a basic info form for the printer dialog, picking one of two content composables by
 * classId and passing state, onChange and isEditMode straight through.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.runtime.Composable
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogUiState

internal class PrinterConfigDialogKtExternalSyntheticLambda21(
    private val classId: Int,
    private val state: PrinterConfigDialogUiState,
    private val onChange: (PrinterConfigDialogUiState) -> Unit,
    private val isEditMode: Boolean
) {
    @Composable
    operator fun invoke(): Unit {
        // Only 0 selects the first form; every other id selects the receipt variant.
        when (classId) {
            0 -> PrinterBasicInfoContent(state, onChange, isEditMode)
            else -> PrinterReceiptBasicInfoContent(state, onChange, isEditMode)
        }
    }
}
