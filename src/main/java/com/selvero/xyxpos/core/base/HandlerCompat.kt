package com.selvero.xyxpos.core.base

import android.os.Handler
import android.os.Looper
import android.view.View
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.suspendCancellableCoroutine

object HandlerCompat {

    /**
     * Suspends until [view] has drawn once after this call (after it is attached, if it is not
     * yet). Registration and cleanup run on the main thread.
     */
    suspend fun awaitNextDraw(view: View) {
        suspendCancellableCoroutine { continuation ->
            val handler = Handler(Looper.getMainLooper())
            val unregister = Ref.ObjectRef<(() -> Unit)?>()
            val attachment = Ref.ObjectRef<View.OnAttachStateChangeListener?>()
            continuation.invokeOnCancellation(AwaitNextDrawCancelHandler(handler, unregister, view, attachment))
            val listener = AwaitNextDrawAttachListener(continuation, unregister, view, attachment, handler)
            handler.post {
                if (!continuation.isActive) return@post
                attachment.element = listener
                view.addOnAttachStateChangeListener(listener)
                if (view.isAttachedToWindow) {
                    listener.onViewAttachedToWindow(view)
                }
            }
        }
    }
}
