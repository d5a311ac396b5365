/*
 * Applies one dialog input to a pair of MutableState holders, chosen by classId: state takes the
 * new value or an updated copy, while pendingState is usually cleared, or set for a picked file.
 * Each branch casts its argument to the type it expects, so a mismatched argument throws
 * ClassCastException.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.runtime.MutableState

import com.selvero.xyxpos.core.print.model.PrintDispatchPolicy
import com.selvero.xyxpos.core.storage.CoreLocalImageEntry
import com.selvero.xyxpos.core.ui.background.AppBackgroundPreset
import com.selvero.xyxpos.core.ui.pickup.PickupBoardKt
import com.selvero.xyxpos.setting.SettingActivityExternalSyntheticLambda71
import com.selvero.xyxpos.setting.bean.printer.PrinterSceneEditorUiState
import com.selvero.xyxpos.sync.order.OrderSyncTaskServiceExternalSyntheticLambda145

/**
 * Spare copy of BusinessDataResetDialogsKtExternalSyntheticLambda0 as the first commit merged it
 * (every kind); the class in use keeps kind 0.
 *
 * Shared state-updating callbacks for several dialogs; [classId] selects which one [invoke] runs.
 */
class BusinessDataResetDialogsKtExternalSyntheticLambda0SpareBranches(
    val state: MutableState<Any?>,
    val pendingState: MutableState<Any?>,
    val classId: Int
) : Function1<Any?, Any?> {
    override fun invoke(obj: Any?): Any? {
        // Ids outside 1 to 7, including 0, take the else branch and treat the input as an
        // AppBackgroundPreset.
        when (classId) {
            // 0 stands in BusinessDataResetDialogsKtExternalSyntheticLambda0.
            1 -> {
                val digit = obj as String
                // Input is capped at six characters.
                if ((state.value as String).length < 6) {
                    pendingState.value = null
                    state.value = (state.value as String) + digit
                }
            }
            2 -> {
                val enabled = obj as Boolean
                val update = SettingActivityExternalSyntheticLambda71(2, enabled)
                // Ids 2, 3 and 4 build an update object and hand it, with both holders, to
                // PickupScreenSettingsDialog$update.
                PickupBoardKt.`PickupScreenSettingsDialog$update`(state, pendingState, update)
            }
            3 -> {
                val enabled = obj as Boolean
                val update = SettingActivityExternalSyntheticLambda71(1, enabled)
                PickupBoardKt.`PickupScreenSettingsDialog$update`(state, pendingState, update)
            }
            4 -> {
                val lang = obj as String
                val update = OrderSyncTaskServiceExternalSyntheticLambda145(3, lang)
                PickupBoardKt.`PickupScreenSettingsDialog$update`(state, pendingState, update)
            }
            5 -> {
                val rules = obj as List<*>
                // The new state is a copy of the current PrinterSceneEditorUiState carrying the
                // given rules; ids 5 and 6 differ in which argument carries the input and in the
                // trailing mask.
                state.value = PrinterSceneEditorUiState.`copy$default`(
                    state.value as PrinterSceneEditorUiState,
                    false, null, false, false, null, rules, null, null, 895
                )
                pendingState.value = null
            }
            6 -> {
                val policy = obj as PrintDispatchPolicy
                state.value = PrinterSceneEditorUiState.`copy$default`(
                    state.value as PrinterSceneEditorUiState,
                    false, policy, false, false, null, null, null, null, 1015
                )
                pendingState.value = null
            }
            7 -> {
                val entry = obj as CoreLocalImageEntry
                val path = entry.path
                // Directories are navigated into; files are selected.
                if (entry.directory) {
                    state.value = path
                    pendingState.value = null
                } else {
                    pendingState.value = path
                }
            }
            else -> {
                val preset = obj as AppBackgroundPreset
                state.value = preset
                pendingState.value = null
            }
        }
        // Every branch returns Unit, whatever it did.
        return Unit
    }

}
