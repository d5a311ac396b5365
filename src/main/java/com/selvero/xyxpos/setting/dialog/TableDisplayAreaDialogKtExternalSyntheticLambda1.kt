package com.selvero.xyxpos.setting.dialog

import androidx.compose.runtime.Composable

// Restart lambda shared by both dialogs; the captured flags are not used.
class TableDisplayAreaDialogKtExternalSyntheticLambda1(
    private val onDismiss: () -> Unit,
    private val onConfirm: (Any?) -> Unit,
    changed: Int,
    private val classId: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // classId picks the dialog: 0 restarts TableDisplayAreaDialog, and every other value
        // restarts SettingBackgroundFileDialog with the same callbacks.
        when (this.classId) {
            0 -> TableDisplayAreaDialog(this.onDismiss, this.onConfirm)
            else -> SettingBackgroundFileDialog(this.onDismiss, this.onConfirm)
        }
    }
}
