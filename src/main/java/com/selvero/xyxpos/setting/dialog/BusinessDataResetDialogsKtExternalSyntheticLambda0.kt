package com.selvero.xyxpos.setting.dialog

import androidx.compose.runtime.MutableState


/**
 * Shared state-updating callbacks for several dialogs; [classId] selects which one [invoke] runs.
 * Only kind 0 (the reset unlock keypad) is constructed in this build; the first commit's other kinds
 * stand in BusinessDataResetDialogsKtExternalSyntheticLambda0SpareBranches.
 */
class BusinessDataResetDialogsKtExternalSyntheticLambda0(
    val state: MutableState<Any?>,
    val pendingState: MutableState<Any?>,
    val classId: Int
) : Function1<Any?, Any?> {
    /**
     * The incoming value is cast per branch, so a value of the wrong type for the chosen classId
     * throws ClassCastException. The result is always Unit.
     */
    override fun invoke(obj: Any?): Any? {
        when (classId) {
            0 -> {
                val digit = obj as String
                // No length limit here: each digit is appended to the String in state, and any
                // pending value is cleared.
                state.value = (state.value as String) + digit
                pendingState.value = null
            }
        }
        return Unit
    }

}
