package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.ad.AdSnapshotChangeSet

/** Project code that callers reach as `HandlerCompat.compare` (not AndroidX's HandlerCompat). */
object HandlerCompat {
    /**
     * Rows of [incoming] that [current] lacks or holds with other values count as inserted or
     * updated; keys of [current] that [incoming] lacks count as deleted.
     */
    @JvmStatic
    fun <T> compare(incoming: List<T>, current: List<T>, key: (T) -> Any?): AdSnapshotChangeSet {
        val currentByKey = current.associateBy(key)
        val incomingKeys = incoming.mapTo(HashSet(), key)
        val upserted = incoming.count { row -> currentByKey[key(row)] != row }
        val deleted = currentByKey.keys.count { it !in incomingKeys }
        return AdSnapshotChangeSet(upserted, deleted)
    }
}
