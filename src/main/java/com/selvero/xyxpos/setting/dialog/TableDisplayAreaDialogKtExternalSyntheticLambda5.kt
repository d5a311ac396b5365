/*
 * One callback class serves many call sites: classId picks which fixed value to write into the
 * shared state when invoked. Ids above 10 write false.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.setting.bean.printer.KitchenConfigDetail

class TableDisplayAreaDialogKtExternalSyntheticLambda5(
    private val state: MutableState<Any?>,
    private val classId: Int,
) : () -> Unit {
    override fun invoke() {
        when (this.classId) {
            0 -> state.value = true
            1 -> state.value = KitchenConfigDetail.StallScope
            2 -> state.value = null
            3 -> state.value = null
            4 -> state.value = null
            5 -> state.value = null
            6 -> {
                // Case 6 flips the flag, so the state must already hold a non-null Boolean; for
                // example, true becomes false.
                val currentEnabled: Boolean = state.value as Boolean
                // 當前為禁用狀態，則表示需要啟用
                state.value = !currentEnabled
            }

            7 -> state.value = null
            8 -> state.value = false
            9 -> state.value = true
            10 -> state.value = true
            else -> state.value = false
        }
    }
}
