/*
 * Signals the activity's localChanges channel whenever Room invalidates core_key_value or any of
 * the given tables.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.room.InvalidationTracker

internal class DiningQueueChangeObserver(
    private val activity: DiningQueueActivity,
    tableNames: Array<String>,
) : InvalidationTracker.Observer("core_key_value", *tableNames) {
    override fun onInvalidated(tables: Set<String>) {
        activity.localChanges.trySend(Unit)
    }
}
