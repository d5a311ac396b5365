package com.selvero.xyxpos.core.base

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.ViewTreeObserver
import android.view.Window
import com.selvero.xyxpos.core.log.CoreFlowTrace

/**
 * Traces the window's first drawn frame under [trace], with the time since attachment. Returns
 * the remover; it may be called more than once.
 */
fun attachFrameTrace(window: Window, trace: CoreFlowTrace): () -> Unit {
    val decorView = window.decorView
    val observer = decorView.viewTreeObserver
    val handler = Handler(Looper.getMainLooper())
    val attachedAt = SystemClock.elapsedRealtime()
    var drawn = false
    val listener = object : ViewTreeObserver.OnDrawListener {
        override fun onDraw() {
            if (drawn) return
            drawn = true
            trace.event("activity.first_frame", "sinceAttachMs=${SystemClock.elapsedRealtime() - attachedAt}")
        }
    }
    observer.addOnDrawListener(listener)
    return {
        // Draw listeners can't be removed from inside onDraw, so the removal is posted.
        handler.post {
            if (observer.isAlive) {
                observer.removeOnDrawListener(listener)
            } else {
                decorView.viewTreeObserver.removeOnDrawListener(listener)
            }
        }
    }
}
