/*
 * Cancellation callback for the next-draw wait: on the handler's thread it runs and clears the
 * shared unregister action, then removes and clears the attach listener on the target view.
 */
package com.selvero.xyxpos.core.base

import android.os.Handler
import android.view.View

import kotlin.jvm.internal.Ref

class AwaitNextDrawCancelHandler(
    private val handler: Handler,
    private val unregister: Ref.ObjectRef<(() -> Unit)?>,
    private val targetView: View,
    private val attachment: Ref.ObjectRef<View.OnAttachStateChangeListener?>,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        handler.post {
            unregister.element?.invoke()
            unregister.element = null
            attachment.element?.let { targetView.removeOnAttachStateChangeListener(it) }
            attachment.element = null
        }
    }
}
