package com.selvero.xyxpos.setting

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.selvero.xyxpos.setting.bean.BusinessSettingPageUiState
import com.selvero.xyxpos.setting.bean.SettingRowUiState
import com.selvero.xyxpos.setting.component.SettingListRowItem
import com.selvero.xyxpos.setting.bean.SettingOptionUiState
import com.selvero.xyxpos.setting.component.SettingOptionGroupCard

/**
 * List item content for the business setting page; classId picks which row or option group of
 * state is drawn, and every classId outside 0–5 draws syncRow.
 */
@Suppress("UNCHECKED_CAST")
class SettingScreenKtExternalSyntheticLambda16(
    val state: BusinessSettingPageUiState,
    // Erased as the list passes it: a row-action callback, or for the option groups (3, 4) the
    // group card's option callback.
    val onAction: Function1<*, *>,
    val classId: Int
) {
    // classId selects which business setting row or option group this list item renders
    @Suppress("UNUSED_PARAMETER")
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val callback = onAction as Function1<Any?, Any?>
        when (classId) {
            0 -> {
                val tableResetRow = state.tableResetRow
                // The click lambda is rebuilt only when onAction changed or nothing is stored
                // yet. Otherwise the stored instance is reused, so SettingListRowItem gets the
                // same callback across recompositions.
                val remembered = remember(onAction) { SettingScreenLambda47(callback, 0) }
                // Unlike the other rows, tableResetRow always gets a click handler, whatever
                // its rowAction.
                SettingListRowItem(tableResetRow, onClick = remembered)
            }
            1 -> RowWithAction(state.dataResetRow, 3, callback)
            // The trailing integer given to SettingScreenKtExternalSyntheticLambda46 differs per
            // row: 0 area, 1 voice prompt, 2 sync, 3 data reset.
            2 -> RowWithAction(state.areaRow, 0, callback)
            3 -> {
                val sourceGroup = state.sourceGroup
                // Only the source group passes a fixed 88.dp. The table range group below
                // leaves that argument null and uses a different default mask.
                SettingOptionGroupCard(sourceGroup, onSelected = onAction as (SettingOptionUiState) -> Unit, itemHeight = 88.dp)
            }
            4 -> SettingOptionGroupCard(state.tableRangeGroup, onSelected = onAction as (SettingOptionUiState) -> Unit)
            5 -> RowWithAction(state.voicePromptRow, 1, callback)
            else -> RowWithAction(state.syncRow, 2, callback)
        }
    }

    /**
     * A row whose click hands its own rowAction on. The remembered callback is also keyed on
     * rowAction.ordinal, so a different action for the same row rebuilds it instead of reusing a
     * stale one. A null rowAction leaves the row without a click handler.
     */
    @Composable
    private fun RowWithAction(row: SettingRowUiState, kind: Int, callback: Function1<Any?, Any?>) {
        val rowAction = row.rowAction
        val onClick: (() -> Unit)? = if (rowAction == null) {
            null
        } else {
            remember(onAction, rowAction.ordinal) { `SettingScreenKt$$ExternalSyntheticLambda46`(callback, rowAction, kind) }
        }
        SettingListRowItem(row, onClick = onClick)
    }
}
