package com.selvero.xyxpos.core.ui.authorization

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.DialogBackground

/**
 * The dialog window of the staff-authorization pickers: the same frame as the approver picker of
 * [CoreStaffAuthorizationDialog] (760 dp wide, 18 dp corners, white).
 */
@Composable
internal fun CoreAuthorizationDialogFrame(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    BaseDialog(
        onDismiss = onDismiss,
        config = BaseDialogConfig(
            widthDp = 760f,
            cornerRadiusDp = 18f,
            background = DialogBackground.ColorBackground(Color.White),
        ),
        content = content,
    )
}
