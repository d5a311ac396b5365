/*
 * Writes a value into the shared state when invoked, with classId picking the value: booleans,
 * null, picker and binding-mode constants, a kitchen config detail, or a toggled or copied form of
 * the current value. Every branch except 11 returns Unit. Branch 11 instead runs the function held
 * in the state and returns true, leaving the state unchanged.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.kds.KdsStallBindingMode
import com.selvero.xyxpos.setting.bean.printer.KitchenConfigDetail
import com.selvero.xyxpos.setting.component.KdsPickupPicker

class DiningQueueScreenKtExternalSyntheticLambda9(
    val state: MutableState<Any?>,
    val classId: Int
) : Function0<Any> {
    override fun invoke(): Any {
        when (this.classId) {
            0 -> {
                this.state.value = false
            }
            1 -> {
                this.state.value = null
            }
            2 -> {
                // Toggles the stored flag, so a state holding null or a non-Boolean throws here.
                // Branch 5 behaves the same way.
                this.state.value = !(this.state.value as Boolean)
            }
            3 -> {
                this.state.value = false
            }
            4 -> {
                this.state.value = true
            }
            5 -> {
                this.state.value = !(this.state.value as Boolean)
            }
            6 -> {
                this.state.value = false
            }
            7 -> {
                this.state.value = null
            }
            8 -> {
                this.state.value = null
            }
            9 -> {
                this.state.value = false
            }
            10 -> {
                this.state.value = true
            }
            11 -> {
                (this.state.value as Function0<*>).invoke()
                return true
            }
            12 -> {
                // Replaces the voice with a copy whose first copy parameter is true, and branch 13
                // does the same with false. The state therefore gets a new object rather than a
                // changed one.
                this.state.value = (this.state.value as DiningQueueVoice).copy(true)
            }
            13 -> {
                this.state.value = (this.state.value as DiningQueueVoice).copy(false)
            }
            14 -> {
                this.state.value = true
            }
            15 -> {
                this.state.value = false
            }
            16 -> {
                this.state.value = KdsPickupPicker.LOCAL_LANGUAGE
            }
            17 -> {
                this.state.value = KdsPickupPicker.SCREEN_LANGUAGE
            }
            18 -> {
                this.state.value = KdsPickupPicker.SCREENS
            }
            19 -> {
                this.state.value = true
            }
            20 -> {
                this.state.value = false
            }
            21 -> {
                this.state.value = false
            }
            22 -> {
                this.state.value = KdsPickupPicker.AUTO_RULE
            }
            23 -> {
                this.state.value = true
            }
            24 -> {
                this.state.value = false
            }
            25 -> {
                this.state.value = KdsStallBindingMode.ALL
            }
            26 -> {
                this.state.value = KdsStallBindingMode.PARTIAL
            }
            27 -> {
                this.state.value = null
            }
            28 -> {
                this.state.value = KitchenConfigDetail.DocumentRule
            }
            else -> {
                // Reached for 29 and for any other classId not listed, including negative ones.
                this.state.value = KitchenConfigDetail.PrintPolicy
            }
        }
        return Unit
    }
}
