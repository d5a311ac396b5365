/*
 * Shows the USB sync dialog content in two ways. One draws it inline inside a 460-wide dialog
 * content scope. The other places it in its own `BaseDialog` window with a white background,
 * 18-unit rounded corners, a transparent scrim and no window margins. Both pass the same
 * `onDismiss` on to the content.
 */
package com.selvero.xyxpos.ad.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.selvero.xyxpos.ad.bean.AdFileSyncUiState
import com.selvero.xyxpos.ad.ui.AdFileSyncDialogContent
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogContentScope
import com.selvero.xyxpos.core.ui.dialog.DialogBackground

/** Project code the shrinker had merged into the toast library's Toaster. */
object Toaster {
    @Composable
    @JvmStatic
    fun AdFileSyncDialog(state: AdFileSyncUiState, onDismiss: () -> Unit) {
        CoreDialogContentScope(460.0f) {
            AdFileSyncDialogContent(state, onDismiss)
        }
    }

    @Composable
    @JvmStatic
    fun AdFileSyncDialogWindowContent(state: AdFileSyncUiState, onDismiss: () -> Unit) {
        val background = DialogBackground.ColorBackground(Color.White)
        // `dismissOnOutsideClick` makes a tap outside the window call the same `onDismiss` the
        // content receives.
        BaseDialog(
            onDismiss,
            config = BaseDialogConfig(
                scrimColor = Color.Transparent,
                dismissOnOutsideClick = true,
                fillMaxWidth = false,
                fillMaxHeight = false,
                widthDp = 460.0f,
                heightDp = null,
                horizontalWindowMarginDp = 0.0f,
                verticalWindowMarginDp = 0.0f,
                cornerRadiusDp = 18.0f,
                background = background,
            ),
        ) {
            AdFileSyncDialogContent(state, onDismiss)
        }
    }
}
