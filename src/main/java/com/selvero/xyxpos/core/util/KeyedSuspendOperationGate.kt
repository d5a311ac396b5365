/*
 * Runs suspend operations one at a time per key; each Entry's Mutex queues callers, and its users
 * count keeps the entry in the map only while someone holds or waits on it.
 */
package com.selvero.xyxpos.core.util

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Serializes suspend operations per key.
 */
internal class KeyedSuspendOperationGate {
    internal class Entry {
        val mutex: Mutex = Mutex()
        var users: Int = 0
    }

    private val entries = mutableMapOf<Any, Entry>()

    suspend fun <T> runExclusiveJoining(
        key: Any,
        operation: suspend () -> T,
    ): T {
        // Registering under the map lock before suspending lets a concurrent caller with an equal
        // key join this same Entry.
        val entry = synchronized(entries) {
            val existing = entries[key]
            if (existing != null) {
                existing.users++
                existing
            } else {
                Entry().also {
                    it.users = 1
                    entries[key] = it
                }
            }
        }
        try {
            return entry.mutex.withLock {
                operation()
            }
        } finally {
            // Runs on success, failure or cancellation, and the last user removes the entry.
            synchronized(entries) {
                entry.users--
                if (entry.users == 0) {
                    entries.remove(key)
                }
            }
        }
    }
}
