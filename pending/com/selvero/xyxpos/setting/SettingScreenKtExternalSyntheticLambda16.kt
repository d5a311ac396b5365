package com.selvero.xyxpos.setting

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.dp

import com.selvero.xyxpos.setting.bean.BusinessSettingPageUiState
import com.selvero.xyxpos.setting.bean.SettingRowAction
import com.selvero.xyxpos.setting.component.SettingListRowItem
import com.selvero.xyxpos.setting.component.SettingOptionGroupCard

/**
 * List item content for the business setting page; classId picks which row or option group of
 * state is drawn, and every classId outside 0–5 draws syncRow.
 */
@Suppress("UNCHECKED_CAST")
class SettingScreenKtExternalSyntheticLambda16(
    val state: BusinessSettingPageUiState,
    val onAction: (SettingRowAction) -> Unit,
    val classId: Int
) : Function3<LazyItemScope, Composer, Int, Unit> {
    // classId selects which business setting row or option group this list item renders
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        when (classId) {
            0 -> {
                // The body runs unless the bits of changed under mask 0x11 equal exactly 16. For
                // example, changed = 16 skips to the group end, while changed = 0 or 17 runs.
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    val tableResetRow = state.tableResetRow
                    val isChanged = composer.changed(onAction)
                    var remembered = composer.rememberedValue()
                    // The click lambda is rebuilt only when onAction changed or nothing is stored
                    // yet. Otherwise the stored instance is reused, so SettingListRowItem gets the
                    // same callback across recompositions.
                    if (isChanged || remembered === Composer.Empty) {
                        remembered = SettingScreenKtExternalSyntheticLambda47(onAction, 0)
                        composer.updateRememberedValue(remembered)
                    }
                    // Unlike the other rows, tableResetRow always gets a click handler, whatever
                    // its rowAction.
                    SettingListRowItem(tableResetRow, null, remembered as () -> Unit, null, null, composer, 0, 26)
                } else {
                    // Skipping still closes the current group, so the group structure stays the
                    // same as when the body runs.
                    composer.skipToGroupEnd()
                }
            }
            1 -> {
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    val dataResetRow = state.dataResetRow
                    val rowAction = dataResetRow.rowAction
                    val onClick: (() -> Unit)?
                    if (rowAction == null) {
                        composer.startReplaceGroup(1973553363)
                        composer.endReplaceGroup()
                        onClick = null
                    } else {
                        composer.startReplaceGroup(1973553364)
                        // The remembered callback is also keyed on rowAction.ordinal, so a
                        // different action for the same row rebuilds it instead of reusing a stale
                        // one.
                        val isChanged = composer.changed(onAction) or composer.changed(rowAction.ordinal)
                        var remembered = composer.rememberedValue()
                        if (isChanged || remembered === Composer.Empty) {
                            remembered = SettingScreenKtExternalSyntheticLambda46(onAction, rowAction, 3)
                            composer.updateRememberedValue(remembered)
                        }
                        onClick = remembered as () -> Unit
                        composer.endReplaceGroup()
                    }
                    // A null rowAction leaves the row without a click handler.
                    SettingListRowItem(dataResetRow, null, onClick, null, null, composer, 0, 26)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            2 -> {
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    val areaRow = state.areaRow
                    val rowAction = areaRow.rowAction
                    val onClick: (() -> Unit)?
                    if (rowAction == null) {
                        composer.startReplaceGroup(-2113991761)
                        composer.endReplaceGroup()
                        onClick = null
                    } else {
                        composer.startReplaceGroup(-2113991760)
                        val isChanged = composer.changed(onAction) or composer.changed(rowAction.ordinal)
                        var remembered = composer.rememberedValue()
                        if (isChanged || remembered === Composer.Empty) {
                            // The trailing integer given to
                            // SettingScreenKtExternalSyntheticLambda46 differs per row: 0 area, 1
                            // voice prompt, 2 sync, 3 data reset.
                            remembered = SettingScreenKtExternalSyntheticLambda46(onAction, rowAction, 0)
                            composer.updateRememberedValue(remembered)
                        }
                        onClick = remembered as () -> Unit
                        composer.endReplaceGroup()
                    }
                    SettingListRowItem(areaRow, null, onClick, null, null, composer, 0, 26)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            3 -> {
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    val sourceGroup = state.sourceGroup
                    // Only the source group passes a fixed 88.dp. The table range group below
                    // leaves that argument null and uses a different default mask.
                    SettingOptionGroupCard(sourceGroup, null, onAction, 88.dp, composer, 24576, 6)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            4 -> {
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    SettingOptionGroupCard(state.tableRangeGroup, null, onAction, null, composer, 0, 22)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            5 -> {
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    val voicePromptRow = state.voicePromptRow
                    val rowAction = voicePromptRow.rowAction
                    val onClick: (() -> Unit)?
                    if (rowAction == null) {
                        composer.startReplaceGroup(1307323821)
                        composer.endReplaceGroup()
                        onClick = null
                    } else {
                        composer.startReplaceGroup(1307323822)
                        val isChanged = composer.changed(onAction) or composer.changed(rowAction.ordinal)
                        var remembered = composer.rememberedValue()
                        if (isChanged || remembered === Composer.Empty) {
                            remembered = SettingScreenKtExternalSyntheticLambda46(onAction, rowAction, 1)
                            composer.updateRememberedValue(remembered)
                        }
                        onClick = remembered as () -> Unit
                        composer.endReplaceGroup()
                    }
                    SettingListRowItem(voicePromptRow, null, onClick, null, null, composer, 0, 26)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    val syncRow = state.syncRow
                    val rowAction = syncRow.rowAction
                    val onClick: (() -> Unit)?
                    if (rowAction == null) {
                        composer.startReplaceGroup(260564359)
                        composer.endReplaceGroup()
                        onClick = null
                    } else {
                        composer.startReplaceGroup(260564360)
                        val isChanged = composer.changed(onAction) or composer.changed(rowAction.ordinal)
                        var remembered = composer.rememberedValue()
                        if (isChanged || remembered === Composer.Empty) {
                            remembered = SettingScreenKtExternalSyntheticLambda46(onAction, rowAction, 2)
                            composer.updateRememberedValue(remembered)
                        }
                        onClick = remembered as () -> Unit
                        composer.endReplaceGroup()
                    }
                    SettingListRowItem(syncRow, null, onClick, null, null, composer, 0, 26)
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
