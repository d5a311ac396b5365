/*
 * Holds a Glide drawable for Compose drawing and acts as its Drawable.Callback. Invalidations bump
 * a snapshot counter, and scheduled frames go to a main-thread Handler tagged with the drawable.
 * replace detaches and stops the old drawable, attaches the new one and reapplies the remembered
 * started flag. setStarted toggles visibility and animation.
 */
package com.selvero.xyxpos.core.ui.image

import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class GlideDrawableDrawingState : Drawable.Callback {
    var drawable: Drawable? by mutableStateOf(null)
        private set

    /** Bumped on every invalidation so that readers redraw the current frame. */
    var drawVersion by mutableIntStateOf(0)
        private set
    private var started = false

    override fun invalidateDrawable(who: Drawable) {
        drawVersion += 1
    }

    override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) {
        mainHandler.postAtTime(what, who, `when`)
    }

    override fun unscheduleDrawable(who: Drawable, what: Runnable) {
        mainHandler.removeCallbacks(what, who)
    }

    fun replace(drawable: Drawable?) {
        val previous = this.drawable
        // The same instance is skipped, so a running animation is not stopped and restarted for
        // nothing.
        if (previous === drawable) return

        if (previous is Animatable) previous.stop()
        previous?.callback = null
        // Drops frames the old drawable still has queued, which scheduleDrawable tagged with it as
        // the token.
        if (previous != null) mainHandler.removeCallbacksAndMessages(previous)
        this.drawable = drawable
        drawable?.callback = this
        setStarted(started)
    }

    fun setStarted(value: Boolean) {
        started = value
        drawable?.setVisible(value, false)
        val animatable = drawable as? Animatable ?: return
        if (value) animatable.start() else animatable.stop()
    }

    companion object {
        private val mainHandler = Handler(Looper.getMainLooper())
    }
}
