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
        BaseDialog(
            onDismiss,
            config = BaseDialogConfig(0L, true, false, false, 460.0f, null, 0.0f, 0.0f, 18.0f, background),
        ) {
            AdFileSyncDialogContent(state, onDismiss)
        }
    }
}
