/*
 * Map that evicts its eldest entry whenever an insert leaves size above maxEntries; access order
 * makes eldest the least recently used.
 */
package com.selvero.xyxpos.core.ui.image

import java.util.LinkedHashMap

internal class LruCacheMap<K, V>(
    initialCapacity: Int,
    loadFactor: Float,
    accessOrder: Boolean,
    private val maxEntries: Int
) : LinkedHashMap<K, V>(initialCapacity, loadFactor, accessOrder) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?): Boolean = size > maxEntries
}
