/*
 * Provides one callable that writes into a shared MutableState, with an integer fixed at
 * construction choosing how the incoming value is cast, clamped or merged before the write. Some
 * kinds treat the value as a LazyListScope instead and emit list rows that read and write the same
 * state. Each branch casts without checking, so the caller must pair each kind with a state
 * holding the matching type and pass values of the expected type, or a ClassCastException is
 * thrown.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntSize
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.print.model.KdsPrintAction
import com.selvero.xyxpos.core.print.model.PrintDispatchPolicy
import com.selvero.xyxpos.core.ui.device.CoreDevicePurposeOption
import com.selvero.xyxpos.core.ui.device.CoreDeviceTypeSwitchDialogUiState
import com.selvero.xyxpos.pos.diningqueue.DiningQueueVoice
import com.selvero.xyxpos.setting.toSettingLabel
import com.selvero.xyxpos.setting.bean.printer.PrinterConnectionMethodOption

/** Callbacks that write into [state]; [kind] selects which callback this instance runs. */
class KdsTextSettingCallbacks(
    private val state: MutableState<Any?>,
    private val kind: Int,
) : (Any?) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> state.value = value as String
            1 -> state.value = value as String
            2 -> state.value = value as String
            3 -> state.value = value as String
            4 -> state.value = value as String
            5 -> state.value = value as String
            6 -> state.value = value as String
            7 -> {
                val option = value as CoreDevicePurposeOption
                // A pick is ignored while the current dialog state is submitting, so the option
                // cannot change mid-submit; otherwise the option is passed as the first argument
                // to copy.
                if (!(state.value as CoreDeviceTypeSwitchDialogUiState).submitting) {
                    state.value = (state.value as CoreDeviceTypeSwitchDialogUiState).copy(option)
                }
            }
            8 -> state.value = value as IntSize
            // The incoming value is ignored and the flag is always reset to false.
            9 -> state.value = false
            10 -> state.value = value as TextFieldValue
            11 -> {
                val name = value as String
                // Matches an enum constant by exact name, so "english" does not match a constant
                // named ENGLISH; an unknown name leaves the state untouched instead of throwing.
                val language = AppLanguage.entries.firstOrNull { it.name == name }
                if (language != null) {
                    state.value = (state.value as DiningQueueVoice).copy(language = language)
                }
            }
            12 -> state.value = false
            // Clamps out-of-range input, so 0 is stored as 1 and 150 as 119; kinds 14 and 15 work
            // the same way with ranges 2..120 and 3..180.
            13 -> state.value = (value as Int).coerceIn(1, 119)
            14 -> state.value = (value as Int).coerceIn(2, 120)
            15 -> state.value = (value as Int).coerceIn(3, 180)
            16 -> state.value = (value as FocusState).isFocused
            17 -> {
                val scope = value as LazyListScope
                // BUILT_IN is never offered. A row shows as selected when the state equals its
                // option, and tapping it stores that option.
                val options =
                    PrinterConnectionMethodOption.values().filter { it != PrinterConnectionMethodOption.BUILT_IN }
                // One choice row per connection method, keyed by its name; a tap selects it.
                scope.items(options.size, key = { index -> options[index].name }) { index ->
                    val option = options[index]
                    PrinterSingleChoiceRow(option.toSettingLabel(), state.value == option, { state.value = option })
                }
            }
            18 -> {
                val scope = value as LazyListScope
                val actions = KdsPrintAction.entries
                // Kinds 18 and 19 differ only in which enum is listed and the integer passed to
                // PrinterPrintPolicyItemContent. Both hand it this same state, and both key rows
                // by constant name so the rows stay stable across recompositions.
                scope.items(actions.size, key = { index -> actions[index].name }) { index ->
                    PrinterPrintPolicyItemContent(actions, state, 3)(index)
                }
            }
            19 -> {
                val scope = value as LazyListScope
                val policies = PrintDispatchPolicy.values().toList()
                scope.items(policies.size, key = { index -> policies[index].name }) { index ->
                    PrinterPrintPolicyItemContent(policies, state, 0)(index)
                }
            }
            20 -> state.value = (value as FocusState).isFocused
            21 -> state.value = value as String
            else -> {
                // Toggles membership and stores a new set rather than mutating the old one, so the
                // state sees a change. For example, with {1, 2} an id of 2 gives {1}, and an id of
                // 3 gives {1, 2, 3}. This branch runs for every kind above 21 and for negative
                // kinds.
                val id = value as Long
                val selected = state.value as Set<Long>
                state.value = if (selected.contains(id)) selected - id else selected + id
            }
        }
    }
}
