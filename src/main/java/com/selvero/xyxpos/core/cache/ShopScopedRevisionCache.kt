/*
 * Caches one loaded value tagged with a shop token, a revision read through the caller's callback
 * and a generation that clear bumps. A mismatch in any of them means a reload, and a loaded value
 * is stored only if the revision held steady and no clear happened.
 */
package com.selvero.xyxpos.core.cache

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

class ShopScopedRevisionCache {
    private val lock = Any()
    @Volatile private var entry: Entry? = null
    @Volatile private var generation = 0L

    fun clear() {
        synchronized(lock) {
            // Bumping the generation also stops any load that captured the old one from storing
            // its result.
            generation++
            entry = null
        }
    }

    fun getOrLoad(
        scopeToken: ShopDataScopeToken,
        readRevision: () -> Any?,
        load: () -> Any?,
    ): Any? {
        val initialRevision = readRevision()
        val initialGeneration = generation
        entry?.takeIf {
            it.scopeToken == scopeToken &&
                it.revision == initialRevision &&
                it.generation == initialGeneration
        }?.let {
            return it.value
        }

        // Only cache a loaded value when the revision and generation stayed stable during the load.
        repeat(MAX_LOAD_ATTEMPTS) {
            val revision = readRevision()
            val loadGeneration = generation
            entry?.takeIf {
                it.scopeToken == scopeToken &&
                    it.revision == revision &&
                    it.generation == loadGeneration
            }?.let {
                return it.value
            }
            val value = load()
            val revisionAfterLoad = readRevision()
            // Revision 5 before the load and 6 after means the value may be stale: it is not
            // stored, and the loop retries.
            if (revision == revisionAfterLoad) {
                synchronized(lock) {
                    // Rechecked under the lock, so a clear since the first check blocks the store.
                    if (readRevision() == revisionAfterLoad && generation == loadGeneration) {
                        entry = Entry(
                            scopeToken = scopeToken,
                            revision = revisionAfterLoad,
                            generation = loadGeneration,
                            value = value,
                        )
                        return value
                    }
                }
            }
        }
        // After three unstable attempts the value is loaded once more and returned without
        // caching.
        return load()
    }

    private data class Entry(
        val scopeToken: ShopDataScopeToken,
        val revision: Any?,
        val generation: Long,
        val value: Any?,
    )

    private companion object {
        const val MAX_LOAD_ATTEMPTS = 3
    }
}
