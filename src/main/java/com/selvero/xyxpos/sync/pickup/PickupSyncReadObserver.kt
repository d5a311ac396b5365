/*
 * Bumps the shared PickupSync.dirty counter whenever Room invalidates any of the observed tables.
 */
package com.selvero.xyxpos.sync.pickup

import androidx.room.InvalidationTracker

/**
 * firstTable forces at least one table name.
 */
class PickupSyncReadObserver(
    firstTable: String,
    vararg rest: String,
) : InvalidationTracker.Observer(
    firstTable,
    *rest,
) {
    // Any change to the observed tables marks the pickup data as dirty.
    override fun onInvalidated(tables: Set<String>) { PickupSync.dirty.incrementAndGet() }
}
