package com.selvero.xyxpos.core.util

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Serializes blocking operations per key. The first commit had merged its [runExclusive] into the
 * library-named AppViewModelStore, where it made every suspend `runExclusive` call of the keyed
 * gates resolve to this blocking form.
 */
internal class KeyedBlockingOperationGate {
    class Entry {
        @JvmField
        val lock: ReentrantLock = ReentrantLock()

        /**
         * Starts at 0; a plain int, so updates from several threads need outside synchronization.
         */
        @JvmField
        var users: Int = 0
    }

    private val map = LinkedHashMap<Any?, Any?>()

    fun runExclusive(
        key: Any?,
        block: () -> Any?,
    ): Any? {
        val entry: Entry
        synchronized(map) {
            entry = map.getOrPut(key) { Entry() } as Entry
            entry.users += 1
        }
        return try {
            entry.lock.withLock {
                block()
            }
        } finally {
            synchronized(map) {
                entry.users -= 1
                if (entry.users == 0) {
                    map.remove(key)
                }
            }
        }
    }
}
