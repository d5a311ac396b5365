package com.selvero.xyxpos.core.network.env

import androidx.activity.ComponentDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme

/**
 * The root of the environment dialog: the theme around the dialog itself (the two bodies of the
 * decompiled class, chosen by classId: 0 the theme wrapper, 1 the dialog with its remembered
 * dismiss and confirm callbacks).
 */
@Composable
fun CoreHttpEnvConfigDialogContent(
    config: CoreHttpEnvConfig,
    dialog: ComponentDialog,
    callback: (CoreHttpEnvConfig) -> Result<Unit>,
) {
    OrderSystemTheme {
        // The lambda is rebuilt only for a new dialog instance, so the child gets a stable
        // argument. Remembered slots are read in call order, so dismiss is read before confirm.
        val onDismiss = remember(dialog) { { dialog.dismiss() } }
        val onConfirm = remember(callback) { { submitted: CoreHttpEnvConfig -> callback(submitted) } }
        CoreHttpEnvConfigDialog(config, onDismiss, onConfirm)
    }
}
