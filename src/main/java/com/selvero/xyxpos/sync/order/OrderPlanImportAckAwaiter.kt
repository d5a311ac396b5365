package com.selvero.xyxpos.sync.order

/**
 * Suspends until the pending entry's deferred completes, and rethrows if it failed.
 */
internal suspend fun OrderTaskImportAckRegistry.Ack.awaitOrderPlanImportAck() =
    entry.deferred.await()
