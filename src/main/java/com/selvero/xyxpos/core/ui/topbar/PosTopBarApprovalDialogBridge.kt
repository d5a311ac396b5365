package com.selvero.xyxpos.core.ui.topbar

import androidx.compose.runtime.Composable

/**
 * Both overloads render nothing and never call onDismiss.
 */
public object PosTopBarApprovalDialogBridge {

    // Renders nothing.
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
