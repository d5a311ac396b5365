/*
 * Serializes blocks per string key with a ReentrantLock for each key, and keeps a registry of
 * entries counted by their users. A single registry monitor guards only entry creation and
 * removal, so blocks under different keys run in parallel.
 */
package com.selvero.xyxpos.core.data.order

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal object BusinessObjectNetworkGate {
    @PublishedApi
    internal class Entry {
        val lock = ReentrantLock()
        var users = 0
    }

    @PublishedApi
    internal val entries = LinkedHashMap<String, Entry>()

    /** 注册表锁只保护生命周期，网络访问期间不阻塞其他业务键。 */
    inline fun <T> run(
        key: String,
        block: () -> T,
    ): T {
        val entry =
            synchronized(entries) {
                // The user count is incremented before waiting on the key lock, so no entry is
                // removed while a caller is still queued on it.
                entries.getOrPut(key) { Entry() }.also { it.users += 1 }
            }
        try {
            return entry.lock.withLock(block)
        } finally {
            synchronized(entries) {
                entry.users -= 1
                // The last user removes the entry, which keeps the map limited to keys currently
                // in use. Because the lock is reentrant, a nested run on the same key in the same
                // thread does not deadlock.
                if (entry.users == 0) entries.remove(key)
            }
        }
    }
}
