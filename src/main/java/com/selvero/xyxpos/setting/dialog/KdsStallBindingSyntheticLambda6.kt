/*
 * Builds the save callback for a dialog button. On each press it reads the current mode state and
 * passes a mode and a set of ids to onSave. Kind 0 reads a KdsStallBindingMode and calls onSave
 * only when showError is false. The other kind reads a Boolean state and maps it to a kitchen
 * print items mode.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.selvero.xyxpos.core.kds.KdsStallBindingMode
import com.selvero.xyxpos.core.print.model.PrinterKitchenPrintItemsMode

/**
 * Save action; [classId] 0 saves the stall binding mode, otherwise the kitchen print items mode.
 * The selection is passed empty when everything is selected.
 */
class KdsStallBindingSyntheticLambda6(
    @JvmField val showError: Boolean,
    @JvmField val onSave: Function2<Any?, Any?, *>,
    @JvmField val modeState: MutableState<*>,
    @JvmField val selectedIds: MutableState<*>,
    @JvmField val classId: Int
) : Function0<Any?> {
    override fun invoke(): Any? {
        when (classId) {
            0 -> {
                if (!showError) {
                    val state: State<*> = modeState
                    // ALL saves an empty set whatever ids remain selected, while PARTIAL passes
                    // the current selection set as it is.
                    val selection = if ((state.value as KdsStallBindingMode) === KdsStallBindingMode.ALL) {
                        emptySet<Any?>()
                    } else {
                        selectedIds.value as Set<*>
                    }
                    val mode = state.value as KdsStallBindingMode
                    onSave.invoke(mode, selection)
                }
                return Unit
            }
            else -> {
                if (showError) {
                    val state: State<*> = modeState
                    // true maps to ALL with an empty set, and false maps to SELECTED with the
                    // current selection.
                    val mode = if (state.value as Boolean) {
                        PrinterKitchenPrintItemsMode.ALL
                    } else {
                        PrinterKitchenPrintItemsMode.SELECTED
                    }
                    val selection = if (state.value as Boolean) emptySet<Any?>() else selectedIds.value as Set<*>
                    onSave.invoke(mode, selection)
                }
                return Unit
            }
        }
    }
}
