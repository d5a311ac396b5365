/*
 * Renders one of three printer dialog forms chosen by classId, each given the same state and
 * onChange.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.runtime.Composable
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogUiState

internal class PrinterConfigDialogKtExternalSyntheticLambda34(
    private val classId: Int,
    private val state: PrinterConfigDialogUiState,
    private val onChange: (PrinterConfigDialogUiState) -> Unit
) {
    @Composable
    operator fun invoke(): Unit {
        // Any id other than 0 or 1 falls through to PrinterSceneRulesContent.
        when (classId) {
            0 -> PrinterConnectionFormContent(state, onChange)
            1 -> PrinterLabelBasicInfoContent(state, onChange)
            else -> PrinterSceneRulesContent(state, onChange)

        }
    }
}
