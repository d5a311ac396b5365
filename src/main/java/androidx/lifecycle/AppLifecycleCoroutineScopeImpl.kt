/*
 * Binds a coroutine scope to a LifecycleRegistry, cancelling its context when the lifecycle is
 * destroyed, either at construction or when a later state change is observed.
 */
package androidx.lifecycle

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

public class AppLifecycleCoroutineScopeImpl(
    public val lifecycle: LifecycleRegistry,
    public override val coroutineContext: CoroutineContext
): LifecycleEventObserver, CoroutineScope {
    init {
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
            coroutineContext.cancel()
        }
    }

    public override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // DESTROYED is the lowest state, so this matches only DESTROYED.
        if (lifecycle.currentState <= Lifecycle.State.DESTROYED) {
            lifecycle.removeObserver(this)
            coroutineContext.cancel()
        }
    }
}
