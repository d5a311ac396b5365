/*
 * Runs one stored action when invoked. classId picks how the current value of the shared state is
 * read, cast and handed to that action. A cast that does not match the stored value throws
 * ClassCastException.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.print.model.PrintDispatchPolicy
import com.selvero.xyxpos.setting.bean.printer.PrinterDeviceOption
import com.selvero.xyxpos.setting.bean.printer.PrinterSceneEditorUiState

class DiningQueueScreenKtExternalSyntheticLambda8(
    val classId: Int,
    val state: MutableState<Any?>,
    val action: (Any?) -> Unit
) : Function0<Unit> {

    /**
     * Without a classId the instance takes branch 5, which forwards a printer device option only
     * when one is set.
     */
    constructor(state: MutableState<Any?>, action: (Any?) -> Unit) : this(5, state, action)

    override fun invoke() {
        when (this.classId) {
            0 -> {
                this.action.invoke(false)
                // The action receives false first, and the state becomes true only after the
                // action returns.
                this.state.value = true
            }
            1 -> {
                this.action.invoke(this.state.value as DiningQueueVoice)
            }
            2 -> {
                this.action.invoke(this.state.value as Set<*>)
            }
            3 -> {
                // An empty set is dropped, so the action runs only with at least one element.
                if (!(this.state.value as Set<*>).isEmpty()) {
                    this.action.invoke(this.state.value as Set<*>)
                }
            }
            4 -> {
                this.action.invoke(this.state.value)
            }
            5 -> {
                val option = this.state.value as PrinterDeviceOption?
                if (option != null) {
                    this.action.invoke(option)
                }
            }
            6 -> {
                this.action.invoke(this.state.value as Set<*>)
            }
            7 -> {
                this.action.invoke(this.state.value as PrinterSceneEditorUiState)
            }
            8 -> {
                this.action.invoke(this.state.value as PrintDispatchPolicy)
            }
            else -> {
                // Any classId not listed above lands here, and a null string is skipped.
                val text = this.state.value as String?
                if (text != null) {
                    this.action.invoke(text)
                }
            }
        }
    }
}
