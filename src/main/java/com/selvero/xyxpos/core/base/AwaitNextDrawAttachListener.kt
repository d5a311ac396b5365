/*
 * Resumes a coroutine once the target view draws after attaching to a window. On attach it adds a
 * draw listener that posts a one-shot callback. That callback runs the shared unregister action,
 * removes the attach listener held in the shared reference, and resumes. Detaching first only
 * unregisters.
 */
package com.selvero.xyxpos.core.base

import android.os.Handler
import android.view.View
import android.view.ViewTreeObserver

import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellableContinuation

class AwaitNextDrawAttachListener(
    private val continuation: CancellableContinuation<Unit>,
    private val unregister: Ref.ObjectRef<(() -> Unit)?>,
    private val targetView: View,
    private val attachment: Ref.ObjectRef<View.OnAttachStateChangeListener?>,
    private val handler: Handler,
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(view: View) {
        if (!continuation.isActive) return
        val observer = view.viewTreeObserver
        // posted stops repeated draws from queuing the callback twice, and registered stops any
        // posting after unregistering.
        var posted = false
        var registered = true
        // Runs once after the first draw following attachment
        val drawCallback = Runnable {
            unregister.element?.invoke()
            unregister.element = null
            attachment.element?.let { targetView.removeOnAttachStateChangeListener(it) }
            attachment.element = null
            if (continuation.isActive) {
                continuation.resume(Unit)
            }
        }
        val onDrawListener =
            ViewTreeObserver.OnDrawListener {
                if (registered && !posted) {
                    posted = true
                    handler.post(drawCallback)
                }
            }
        // Kept in the shared reference so detach, or any other holder of it, can tear down the
        // draw listener.
        unregister.element = {
            registered = false
            handler.removeCallbacks(drawCallback)
            // Draw listeners can't be removed from inside onDraw, so defer the removal
            handler.post {
                if (observer.isAlive) {
                    observer.removeOnDrawListener(onDrawListener)
                }
            }
        }
        observer.addOnDrawListener(onDrawListener)
        // Forces a draw so the listener fires even when nothing else invalidates the view.
        view.invalidate()
    }

    override fun onViewDetachedFromWindow(view: View) {
        unregister.element?.invoke()
        unregister.element = null
    }
}
