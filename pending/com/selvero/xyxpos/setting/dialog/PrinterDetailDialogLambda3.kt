@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.selvero.xyxpos.setting.dialog

import com.selvero.xyxpos.core.ui.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

/**
 * All six targets take (String?, Boolean, Function0?) plus a composer and flags, so one class
 * serves them all. classId 5 and any higher id go to TableDisplayAreaModeRow.
 */
class PrinterDetailDialogLambda3(
    val text: String?,
    val flag: Boolean,
    val onClick: Function0<*>?,
    index: Int,
    val classId: Int
) : Function2<Any?, Any?, Any> {

    override fun invoke(p1: Any?, p2: Any?): Any {
        val i = classId
        val composer = p1 as ComposerImpl
        // Each branch passes a fixed flag value to its own target. A changed value must match that
        // target's parameter list.
        when (i) {
            0 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(391)
                PrinterConfigDialogKt.PrinterDetailAction(text, flag, onClick, composer, updateChangedFlags)
            }

            1 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(433)
                PrinterConfigDialogKt.BusinessDataResetDialogButton(text, flag, onClick, composer, updateChangedFlags)
            }

            2 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1)
                PrinterConfigDialogKt.KdsStallModeRow(text, flag, onClick, composer, updateChangedFlags)
            }

            3 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1)
                PrinterConfigDialogKt.PrinterLabelPaperSpecItem(text, flag, onClick, composer, updateChangedFlags)
            }

            4 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1)
                RecoveryTasksDialogKt.FileBrowserToolButton(text, flag, onClick, composer, updateChangedFlags)
            }

            else -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1)
                RecoveryTasksDialogKt.TableDisplayAreaModeRow(text, flag, onClick, composer, updateChangedFlags)
            }
        }
        return Unit
    }
}
