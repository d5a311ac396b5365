/*
 * Puts a full-screen FrameLayout on top of the activity's decor view as soon as it is built, and
 * keeps the ComposeViews shown in it in entries, in insertion order. If the activity is a
 * LifecycleOwner, onDestroy tears everything down: it drops the registry mapping, disposes each
 * composition, and detaches the overlay.
 */
package com.selvero.xyxpos.core.ui.dialog

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

class AutoSizeDialogHost(
  private val activity: Activity,
) : DefaultLifecycleObserver {
  val overlayContainer: FrameLayout = FrameLayout(activity).apply {
    layoutParams = FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT
    )
    visibility = View.GONE
    // While visible, the clickable and focusable overlay takes touches and focus, so views
    // underneath do not receive them. It starts GONE.
    isClickable = true
    isFocusable = true
    isFocusableInTouchMode = true
  }

  val entries: LinkedHashMap<Any, ComposeView> = LinkedHashMap()

  init {
    (activity.window.decorView as? ViewGroup)?.addView(overlayContainer)
    (activity as? LifecycleOwner)?.lifecycle?.addObserver(this)
  }

  override fun onDestroy(owner: LifecycleOwner) {
    // Identity check: if a newer host has already been registered for this activity, its mapping
    // is left in place.
    if (AutoSizeDialogHostRegistry.hosts[activity] === this) {
      AutoSizeDialogHostRegistry.hosts.remove(activity)
    }
    owner.lifecycle.removeObserver(this)
    // Snapshots the values before clearing, so disposal does not iterate the live map.
    val views = entries.values.toList()
    entries.clear()
    views.forEach { composeView ->
      composeView.disposeComposition()
    }
    overlayContainer.removeAllViews()
    (overlayContainer.parent as? ViewGroup)?.removeView(overlayContainer)
  }
}
