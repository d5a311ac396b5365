/*
 * Applies one of several fixed updates to two captured MutableState holders, which are cast so
 * that any value can be written to them.
 */
package com.selvero.xyxpos.core.ui.dialog

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.DialogProperties

// Small state updates shared by several dialogs; the class id picks the update.
class BaseDialogKtExternalSyntheticLambda8(
    val `f$0`: MutableState<*>,
    val `f$1`: MutableState<*>,
    val `$r8$classId`: Int
) : Function0<Any?> {
    override fun invoke(): Any? {
        @Suppress("UNCHECKED_CAST")
        val first = `f$0` as MutableState<Any?>
        @Suppress("UNCHECKED_CAST")
        val second = `f$1` as MutableState<Any?>
        when (`$r8$classId`) {
            // The callback in second runs only when the DialogProperties in first allow dismissal
            // by back press.
            0 -> if ((first.value as DialogProperties).dismissOnBackPress) {
                (second.value as Function0<*>).invoke()
            }
            1 -> {
                // Ids 1 and 5 behave the same way.
                first.value = ""
                second.value = null
            }
            2 -> {
                // Removes the last entered character.
                first.value = (first.value as String).dropLast(1)
                second.value = null
            }
            // second is cleared only while first holds false.
            3 -> if (!(first.value as Boolean)) {
                second.value = null
            }
            // Same as id 2. On an empty string, dropLast(1) returns an empty string, so calling
            // this again does not throw.
            4 -> {
                first.value = (first.value as String).dropLast(1)
                second.value = null
            }
            5 -> {
                first.value = ""
                second.value = null
            }
            else -> {
                // Any id outside 0 to 5 sets both states to null.
                first.value = null
                second.value = null
            }
        }
        return Unit
    }
}
