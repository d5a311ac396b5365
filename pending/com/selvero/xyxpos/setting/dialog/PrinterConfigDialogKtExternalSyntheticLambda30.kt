/*
 * Renders one of three composables chosen by classId, each reading only its own subset of the
 * fields; the rest are held but unread for that id.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.core.ui.authorization.CoreDeviceManagementAuthorization
import com.selvero.xyxpos.core.ui.device.CoreDevicePurposeOption

internal class PrinterConfigDialogKtExternalSyntheticLambda30(
    private val classId: Int,
    private val text: String,
    private val onConfirm: () -> Unit,
    private val modifier: Modifier,
    private val enabled: Boolean,
    private val pair: Pair<*, *>,
    private val onCancel: () -> Unit,
    private val data: TableDisplayAreaDialogData,
    private val onChange: (Any?) -> Unit
) {
    @Composable
    operator fun invoke(): Unit {
        // enabled and onConfirm reach all three branches; pair and onCancel reach only branch 1,
        // and data and onChange only the last.
        when (classId) {
            0 -> PrinterDialogPrimaryButton(text, onConfirm, modifier, enabled)
            1 -> @Suppress("UNCHECKED_CAST") CoreDeviceManagementAuthorization(enabled, pair as Pair<String, CoreDevicePurposeOption>, onConfirm, onCancel)
            else -> TableDisplayAreaDialogContent(data, enabled, onConfirm, onChange)
        }
    }
}
