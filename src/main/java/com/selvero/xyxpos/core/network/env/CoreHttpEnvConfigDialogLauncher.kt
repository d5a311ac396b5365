/*
 * Shows a full-screen Compose dialog over an activity for editing the backend environment. The
 * stored environment is loaded once and handed to the dialog content. A submitted environment is
 * written through the store, and onSaved runs only when that write succeeds. A lifecycle observer
 * dismisses the dialog when the activity is destroyed, and the dismiss listener is given the same
 * registry and observer.
 */
package com.selvero.xyxpos.core.network.env

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.view.Window
import androidx.activity.ComponentActivity
import androidx.activity.ComponentDialog
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleRegistry

/**
 * Shows the backend environment dialog (debug builds) over [activity]. A saved environment calls
 * [onSaved]; the dialog closes with the activity.
 */
object CoreHttpEnvConfigDialogLauncher {
    fun show(activity: ComponentActivity, onSaved: () -> Unit) {
        // Nothing is shown over an activity that is already going away.
        if (activity.isFinishing || activity.isDestroyed) return
        val appContext = activity.applicationContext
        val dialog = ComponentDialog(activity, 0)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The dialog's fields start from this one read; later store changes do not reach an open
        // dialog.
        val config = CoreHttpEnvConfigStore.load(appContext)
        dialog.setContentView(
            ComposeView(activity).apply {
                setContent {
                    CoreHttpEnvConfigDialogContent(config, dialog) { submitted ->
                        CoreHttpEnvConfigStore.save(appContext, submitted).onSuccess { onSaved() }
                    }
                }
            }
        )
        // When the activity's lifecycle is not a LifecycleRegistry, this is null, so no observer
        // is added and destruction does not dismiss the dialog.
        val lifecycle = activity.lifecycle as? LifecycleRegistry
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) dialog.dismiss()
        }
        lifecycle?.addObserver(observer)
        // The listener gets the same, possibly null, registry and the observer added above.
        dialog.setOnDismissListener(CoreHttpEnvConfigDismissListener(lifecycle, observer))
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        // The window is sized after show(), so the dialog covers the whole screen over a
        // transparent background.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}
