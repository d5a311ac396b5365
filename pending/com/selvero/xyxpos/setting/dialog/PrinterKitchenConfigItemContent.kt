/*
 * Renders one summary row of the kitchen printer config list, choosing by kind between a
 * document-copies row and a print-policy row. Both branches read the current editor state, build a
 * title and summary, and hand KitchenConfigSummaryRow a click handler built from
 * messageDialogState.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.pos.diningqueue.DiningQueueScreenKtStateLambda
import com.selvero.xyxpos.setting.toSettingLabel
import com.selvero.xyxpos.setting.bean.printer.PrinterSceneEditorUiState

/**
 * Summary row of the kitchen config list: kind 0 shows the document copies,
 * any other kind the print policy.
 */
class PrinterKitchenConfigItemContent(
    val state: MutableState<PrinterSceneEditorUiState>,
    val messageDialogState: MutableState<*>,
    val kind: Int,
) {
    @Composable
    operator fun invoke() {
        when (kind) {
            0 -> {
                val title = stringResource(R.string.setting_ui_documents_copies)
                // The summary is a formatted count of documentRules: three rules pass 3 into the
                // string resource, and an empty list passes 0.
                val summary = stringResource(
                    R.string.setting_printer_configured_document_types,
                    state.value.documentRules.size,
                )
                // Without keys, remember builds the handler once for this call site and reuses it
                // on every recomposition, so the row is not given a new lambda each time.
                val onClick = remember { DiningQueueScreenKtStateLambda(messageDialogState, 28) }
                KitchenConfigSummaryRow(title, summary, onClick = onClick)
            }
            else -> {
                val title = stringResource(R.string.setting_ui_print_policy)
                // toSettingLabel turns the stored dispatchPolicy into display text, so the summary
                // follows whatever policy the state holds when it is read.
                val summary = state.value.dispatchPolicy.toSettingLabel()
                val onClick = remember { DiningQueueScreenKtStateLambda(messageDialogState, 29) }
                KitchenConfigSummaryRow(title, summary, onClick = onClick)
            }
        }
    }
}
