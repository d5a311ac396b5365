/*
 * Draws the table display area dialog body from values its caller passes in: a title row with
 * dismiss, a hint, two mode rows, the area content for selected-area mode, and cancel and save
 * buttons. Taps write straight into the two MutableState holders, so the caller sees mode and
 * selection changes on its next recomposition. Persisting is left to onSave, which receives the
 * current mode.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogTitleRow
import com.selvero.xyxpos.core.ui.widght.CoreEmptyView
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.core.data.desk.DeskAreaEntity

/**
 * The Boolean flags, dialogData and both area collections are fixed when the instance is built.
 * Only showAllAreas and selectedAreaIdsState are read live inside invoke, so a changed flag needs
 * a new instance.
 */
class TableDisplayAreaDialogKtExternalSyntheticLambda3(
    private val onDismiss: () -> Unit,
    private val showAllAreas: MutableState<Boolean>,
    private val dialogData: TableDisplayAreaDialogData?,
    private val areas: List<DeskAreaEntity>,
    private val selectedAreaIdsState: MutableState<Set<Long>>,
    private val showSelectionError: Boolean,
    private val isSaving: Boolean,
    private val saveDisabled: Boolean,
    private val selectedAreaIds: LinkedHashSet<Long>,
    private val onSave: (Boolean) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.padding(sdp(32)),
            verticalArrangement = Arrangement.spacedBy(sdp(20)),
        ) {
            CoreDialogTitleRow(this@TableDisplayAreaDialogKtExternalSyntheticLambda3.onDismiss) {
                Text(stringResource(R.string.setting_table_display_area))
            }
            Text(
                text = stringResource(R.string.setting_after_selecting_the_table_page_will_only_display_tables_in),
                color = Color(0xFF6B7280),
                fontSize = ssp(22),
            )
            // The two rows are exclusive because each reads the same state with opposite sense.
            // Each callback is remembered per state object, so it stays the same across
            // recompositions.
            TableDisplayAreaModeRow(
                stringResource(R.string.core_common_all_areas),
                showAllAreas.value,
                remember(showAllAreas) { { showAllAreas.value = true } },
            )
            TableDisplayAreaModeRow(
                stringResource(R.string.setting_show_only_selected_area),
                !showAllAreas.value,
                remember(showAllAreas) { { showAllAreas.value = false } },
            )
            // Area content and the error line appear only in selected-area mode. Switching to all
            // areas leaves the selected ids untouched, so they return when the user switches back.
            if (!showAllAreas.value) {
                // A null dialogData means loading has not finished, so the loading view wins over
                // the empty-list check.
                if (dialogData == null) {
                    TableDisplayAreaLoadingView()
                } else if (areas.isEmpty()) {
                    CoreEmptyView(
                        Modifier.fillMaxWidth().heightIn(min = sdp(220)),
                        stringResource(R.string.setting_there_is_currently_no_table_area),
                        stringResource(R.string.setting_please_synchronize_the_table_data_first_and_then_select_the),
                        imageSize = sdp(110),
                    )
                } else {
                    TableDisplayAreaOptionList(
                        areas,
                        selectedAreaIdsState.value,
                        remember(selectedAreaIdsState) {
                            // Remembered per state object so the option list gets the same
                            // callback across recompositions. A tap toggles the area's id.
                            { areaId: Long ->
                                val current = selectedAreaIdsState.value
                                // With {3, 7}, tapping 7 gives {3} and tapping 5 gives {3, 7, 5}.
                                // Each tap assigns a new set, which is what lets the state notice
                                // the change.
                                selectedAreaIdsState.value = if (areaId in current) current - areaId else current + areaId
                            }
                        },
                    )
                }
                // The error line follows the caller's flag only; this composable does not inspect
                // the selection itself.
                if (showSelectionError) {
                    Text(
                        text = stringResource(R.string.setting_select_at_least_one_table_area),
                        color = Color(0xFFEF4444),
                        fontSize = ssp(20),
                    )
                }
            }
            // Buttons are right-aligned with cancel first. While isSaving is true, the save button
            // shows the saving label instead of save.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TableDisplayAreaDialogButton(
                    stringResource(R.string.core_common_cancel),
                    Color(0xFFF3F4F6),
                    Color(0xFF333333),
                    onDismiss,
                )
                // saveDisabled greys the button; the click is still wired and saves only while
                // saving is allowed, handing over the chosen mode.
                TableDisplayAreaDialogButton(
                    if (isSaving) stringResource(R.string.setting_saving) else stringResource(R.string.core_common_save),
                    Color(if (saveDisabled) 0xFFE5E7EB else 0xFFFF5C00),
                    Color.White,
                    remember(saveDisabled, showAllAreas, selectedAreaIds, onSave) {
                        { if (!saveDisabled) onSave(showAllAreas.value) }
                    },
                )
            }
        }
    }
}
