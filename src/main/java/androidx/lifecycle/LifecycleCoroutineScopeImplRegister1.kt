package androidx.lifecycle

import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext

internal suspend fun AppLifecycleCoroutineScopeImpl.register() {
    val impl = this@register
    val lifecycle = impl.lifecycle
    // DESTROYED is the only state below INITIALIZED, so only undestroyed lifecycles gain the
    // observer.
    if (lifecycle.currentState >= Lifecycle.State.INITIALIZED) {
        lifecycle.addObserver(impl)
    } else {
        // Cancels the calling coroutine's context, not the scope's own one
        currentCoroutineContext().cancel()
    }
}
