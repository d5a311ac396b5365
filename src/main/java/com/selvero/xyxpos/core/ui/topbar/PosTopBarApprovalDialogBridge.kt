package com.selvero.xyxpos.core.ui.topbar

import androidx.compose.runtime.Composable
import com.selvero.xyxpos.setting.dialog.RecoveryTasksDialog

/**
 * The top bar's dialogs: the recovery-tasks dialog; the approval overload renders nothing.
 */
public object PosTopBarApprovalDialogBridge {

    // The recovery-tasks dialog of the top bar (the settings page's recovery dialog).
    @Composable
    public fun Content(onDismiss: () -> Unit) {
        RecoveryTasksDialog(onDismiss)
    }

    // Renders nothing.
    @Composable
    public fun Content(
        approvalRequest: Long?,
        loading: Boolean,
        onDismiss: () -> Unit,
    ) {
    }
}
