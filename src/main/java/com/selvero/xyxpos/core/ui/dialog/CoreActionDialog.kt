/*
 * Shows a Compose-drawn action dialog over an Activity, keeping title, message, actions and
 * progress in one observable state that the ComposeView reads. setActions swaps in a new action
 * list, so the content recomposes. show returns early for a finishing or destroyed activity;
 * otherwise it copies the activity's system UI flags and layout direction and fills the screen
 * with no dim.
 */
package com.selvero.xyxpos.core.ui.dialog

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.view.Window
import androidx.activity.ComponentDialog
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme

class CoreActionDialog(
    private val activity: Activity,
    title: String,
    message: String,
) : ComponentDialog(activity, 0) {
    private val cancelAllowed = true
    private val uiState = mutableStateOf(
        CoreActionDialogUiState(
            title = title,
            message = message,
            actions = emptyList(),
            progress = null,
        )
    )

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(true)
        setCanceledOnTouchOutside(true)
        ComposeView(context).apply {
            setContent {
                OrderSystemTheme {
                    CoreActionDialogContent(
                        state = uiState.value,
                        animateEnter = false,
                        onCancel = { if (cancelAllowed) dismiss() },
                        onAction = { action -> action.onClick.run() },
                    )
                }
            }
            // Inside apply, this is the ComposeView, so it becomes the dialog's whole content.
            setContentView(this)
        }
        // A transparent window background leaves only the composed content visible.
        window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
    }

    fun setActions(actions: List<CoreDialogAction>) {
        // toList copies the caller's list, so later changes to it don't reach the shown state.
        uiState.value = uiState.value.copy(actions = actions.toList())
    }

    override fun show() {
        if (activity.isFinishing || activity.isDestroyed) return
        super.show()
        window?.apply {
            decorView.systemUiVisibility = activity.window.decorView.systemUiVisibility
            decorView.layoutDirection = activity.window.decorView.layoutDirection
            setLayout(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            )
            // Zero dim amount removes the darkening behind this full-screen window.
            setDimAmount(0f)
        }
    }
}
