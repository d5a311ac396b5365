@file:JvmName("AppInternalMutatorMutexMutateKt")

package androidx.compose.material3.internal

import androidx.compose.foundation.MutatePriority
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope

internal suspend fun <R> InternalMutatorMutex.mutate(
    priority: MutatePriority,
    block: suspend () -> R,
): R = coroutineScope {
    val currentJob = coroutineContext[Job]!!
    val mutator = InternalMutatorMutex.Mutator(priority, currentJob)
    val currentMutator = this@mutate.currentMutator

    while (true) {
        val oldMutator = currentMutator.get()
        // Only a strictly lower priority is rejected, so an equal-priority caller replaces and
        // cancels the current mutator.
        if ((oldMutator != null) && mutator.priority < oldMutator.priority) {
            throw CancellationException("Current mutation had a higher priority")
        }
        if (currentMutator.compareAndSet(oldMutator, mutator)) {
            oldMutator?.job?.cancel()
            break
        }
        // Another mutator was installed in the meantime, check its priority again
    }

    val mutex = this@mutate.mutex
    // Waits until the cancelled previous block finishes and unlocks, so two blocks never run at
    // once.
    mutex.lock()
    try {
        block()
    } finally {
        // Clear the current mutator only while it is still this one.
        while (true) {
            if (currentMutator.compareAndSet(mutator, null)) break

            // A newer mutator replaced this one, leave it in place
            if (currentMutator.get() != mutator) break
        }
        mutex.unlock()
    }
}
