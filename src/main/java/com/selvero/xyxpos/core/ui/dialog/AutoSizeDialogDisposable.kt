package com.selvero.xyxpos.core.ui.dialog

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

// Removes the dialog's overlay view and hides the container once no dialogs remain.
class AutoSizeDialogDisposable(
    private val host: AutoSizeDialogHost,
    private val dialogToken: Any,
) : DisposableEffectResult {
    override fun dispose() {
        val overlayContainer = host.overlayContainer
        val entries = host.entries
        // remove returns null for an unknown or already removed token, so a repeated dispose
        // leaves the views untouched.
        entries.remove(dialogToken)?.run {
            disposeComposition()
            overlayContainer.removeView(this)
        }
        if (entries.isEmpty()) {
            overlayContainer.visibility = View.GONE
        }
    }
}
