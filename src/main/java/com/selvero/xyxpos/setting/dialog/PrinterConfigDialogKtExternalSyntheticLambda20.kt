/*
 * Calls one of three composables, chosen by classId, with the same title and two callbacks.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.runtime.Composable
import com.selvero.xyxpos.pos.diningqueue.DiningQueueReturnDialog

internal class PrinterConfigDialogKtExternalSyntheticLambda20(
    private val classId: Int,
    private val title: String,
    private val onBack: () -> Unit,
    private val onClose: () -> Unit
) {
    @Composable
    operator fun invoke(): Unit {
        // Arguments are positional, bound in this order to each callee's first three parameters;
        // ids other than 0 and 1 take the last branch.
        when (classId) {
            0 -> PrinterDialogHeader(title, onBack, onClose)
            1 -> DiningQueueReturnDialog(title, onBack, onClose)
            else -> SettingDeviceDeletePasswordDialog(title, onBack, onClose)
        }
    }
}
