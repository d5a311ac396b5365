/*
 * Keeps a registry of running work, each entry tagged with a context string under an increasing
 * id, and publishes how many entries are open as a StateFlow. begin adds an entry under the
 * monitor and returns a Closeable that removes it. track and trackSuspending wrap a block so its
 * entry is released whether the block returns or throws.
 */
package com.selvero.xyxpos.core.update

import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal object CoreAppUpdateBusinessWork {
    internal val monitor = Any()
    private var nextId = 0L
    internal val active = linkedMapOf<Long, String>()
    private val count = MutableStateFlow(0)

    val activeCount: StateFlow<Int> = count.asStateFlow()

    fun begin(context: String): Closeable {
        val id: Long
        synchronized(monitor) {
            id = ++nextId
            active[id] = context
            // The count is set inside the lock so the published value always equals the map size;
            // two begins then one close publish 1, 2, 1.
            count.value = active.size
        }
        val closed = AtomicBoolean()
        // Closing more than once only releases the work entry the first time
        return Closeable {
            if (closed.compareAndSet(false, true)) synchronized(monitor) {
                active.remove(id)
                count.value = active.size
            }
        }
    }

    inline fun <T> track(context: String, block: () -> T): T = begin(context).use { block() }

    suspend fun <T> trackSuspending(context: String, block: suspend () -> T): T {
        val work = begin(context)
        try {
            return block()
        } finally {
            work.close()
        }
    }
}
