package com.selvero.xyxpos.core.ui.topbar

import androidx.compose.runtime.Composable

/**
 * Both overloads render nothing and never call onDismiss.
 */
public object PosTopBarApprovalDialogBridge {

    // The recovery-tasks dialog of the top bar; renders nothing.
    @Composable
    public fun Content(onDismiss: () -> Unit) {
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
