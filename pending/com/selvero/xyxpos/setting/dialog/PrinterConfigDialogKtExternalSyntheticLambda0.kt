/*
 * Draws a piece of the printer configuration dialog chosen by classId, handing every variant the
 * same state, edit flag and callbacks unchanged. Nothing is held between calls; each invocation
 * reads the fields fixed at construction, so a new state only shows once a new instance is built
 * with it.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogUiState

internal class PrinterConfigDialogKtExternalSyntheticLambda0(
    private val classId: Int,
    private val state: PrinterConfigDialogUiState,
    private val onCancel: () -> Unit,
    private val onStepChange: (PrinterConfigDialogUiState) -> Unit,
    private val onPrevious: () -> Unit,
    private val onDelete: () -> Unit,
    private val onPrintTest: () -> Unit,
    private val isEditMode: Boolean
) {
    @Composable
    operator fun invoke(): Unit {
        // Any classId other than 0 or 1 renders exactly as 2, so unknown ids fall back to the
        // dialog content under the ambient text style.
        when (classId) {
            // Copying LocalTextStyle.current keeps font, colour and the other attributes and only
            // replaces lineHeight with 30.ssp(), which every Text inside the content inherits
            // unless it sets its own.
            0 -> CompositionLocalProvider(LocalTextStyle provides LocalTextStyle.current.copy(lineHeight = 30.ssp())) {
                PrinterConfigDialogContent(
                    state = state,
                    onCancel = onCancel,
                    onPrevious = onPrevious,
                    onDelete = onDelete,
                    onPrintTest = onPrintTest,
                    onStepChange = onStepChange,
                    isEditMode = isEditMode
                )
            }

            // Arguments are named, so their order here need not follow the callee's parameter
            // order.
            1 -> PrinterConfigBottomActions(
                state = state,
                onCancel = onCancel,
                onPrevious = onPrevious,
                onDelete = onDelete,
                onPrintTest = onPrintTest,
                onStepChange = onStepChange,
                isEditMode = isEditMode
            )

            2 -> PrinterConfigDialogContent(
                state = state,
                onCancel = onCancel,
                onPrevious = onPrevious,
                onDelete = onDelete,
                onPrintTest = onPrintTest,
                onStepChange = onStepChange,
                isEditMode = isEditMode
            )

            else -> PrinterConfigDialogContent(
                state = state,
                onCancel = onCancel,
                onPrevious = onPrevious,
                onDelete = onDelete,
                onPrintTest = onPrintTest,
                onStepChange = onStepChange,
                isEditMode = isEditMode
            )
        }
    }
}
