package com.selvero.xyxpos.setting.dialog

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.selvero.xyxpos.setting.bean.printer.PrinterDocumentRuleEditorUiState

/**
 * Changes the copies of the rule at [index]: action 0 lowers them (never below 1),
 * any other action raises them by one.
 */
class PrinterDocumentRuleCopiesAction(
    val editableRules: SnapshotStateList<PrinterDocumentRuleEditorUiState>,
    val index: Int,
    val rule: PrinterDocumentRuleEditorUiState,
    val action: Int,
) : () -> Unit {

    /**
     * The list slot is replaced with a copy, so the SnapshotStateList records a change.
     */
    override fun invoke() {
        when (action) {
            0 -> {
                val copies = rule.copies - 1
                // Clamped so a rule keeps at least one copy; lowering from 1 stays at 1.
                editableRules[index] = rule.copy(copies = if (copies >= 1) copies else 1)
            }
            else -> editableRules[index] = rule.copy(copies = rule.copies + 1)
        }
    }
}
