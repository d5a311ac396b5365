/*
 * Lays out the action buttons of the printer configuration dialog inside a FlowRow, deciding which
 * buttons appear from the current step, output type and mode. A receipt printer walks from
 * BASIC_INFO to SCENE_RULES: the primary button advances it through onStepChange and Previous
 * brings it back, while other output types finish straight from BASIC_INFO. Cancelling and
 * completing are left to the caller's callbacks.
 */
package com.selvero.xyxpos.setting.dialog

import android.content.Context
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.print.model.PrinterOutputType
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogMode
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogStep
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogUiState

internal class PrinterConfigDialogKtExternalSyntheticLambda22(
    private val isEditMode: Boolean,
    private val onCancel: () -> Unit,
    private val state: PrinterConfigDialogUiState,
    private val onStepChange: (PrinterConfigDialogUiState) -> Unit,
    private val onDelete: () -> Unit,
    private val onPrintTest: () -> Unit,
    private val context: Context,
    private val onComplete: () -> Unit
) {
    @Composable
    operator fun invoke(instance: FlowRowScope): Unit {
        val outputType = state.outputType
        // isEditMode only affects layout, giving each button an equal weight of the row, while
        // state.mode separately decides whether Delete appears. Every button shares this modifier,
        // including its minimum height.
        val modifier = if (isEditMode) {
            with(instance) { Modifier.weight(1f, fill = true) }
        } else {
            Modifier
        }.heightIn(min = sdpAtLeast(44f, 60))
        PrinterDialogNeutralButton(
            text = stringResource(R.string.core_common_cancel),
            onClick = onCancel,
            modifier = modifier
        )
        val step = state.step
        // Always returns to BASIC_INFO and keeps every other field of the state as it is.
        val onPrevious = { onStepChange(state.copy(step = PrinterConfigDialogStep.BASIC_INFO)) }
        if (outputType == PrinterOutputType.RECEIPT && step == PrinterConfigDialogStep.SCENE_RULES) {
            PrinterDialogNeutralButton(
                text = stringResource(R.string.setting_ui_previous),
                onClick = onPrevious,
                modifier = modifier
            )
        }
        // Delete appears only when editing an existing device on BASIC_INFO whose isBuiltInDevice
        // flag is false.
        if (step == PrinterConfigDialogStep.BASIC_INFO
            && state.mode == PrinterConfigDialogMode.EDIT
            && !state.isBuiltInDevice
        ) {
            PrinterDialogOutlineButton(
                text = stringResource(R.string.setting_delete),
                onClick = onDelete,
                modifier = modifier
            )
        }
        if (step == PrinterConfigDialogStep.BASIC_INFO) {
            PrinterDialogOutlineButton(
                text = stringResource(R.string.setting_ui_print_test_receipt),
                onClick = onPrintTest,
                modifier = modifier
            )
        }
        PrinterDialogPrimaryButton(
            text = stringResource(
                if (step == PrinterConfigDialogStep.BASIC_INFO && outputType == PrinterOutputType.RECEIPT) {
                    R.string.setting_ui_next
                } else {
                    R.string.setting_ui_complete
                }
            ),
            onClick = {
                val nextState = when {
                    // The click re-checks the same captured state as the label, so the two always
                    // agree: Next moves to SCENE_RULES and Complete calls onComplete.
                    state.step != PrinterConfigDialogStep.BASIC_INFO -> null
                    state.outputType == PrinterOutputType.RECEIPT -> state.copy(step = PrinterConfigDialogStep.SCENE_RULES)
                    else -> null
                }
                if (nextState == null) {
                    onComplete()
                } else {
                    onStepChange(nextState)
                }
            },
            modifier = modifier
        )
    }

}
