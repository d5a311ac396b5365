package com.selvero.xyxpos.sync.order

import androidx.compose.runtime.confirmOrderImport

/**
 * Suspends until the pending entry's deferred completes, and rethrows if it failed.
 */
internal suspend fun OrderTaskImportAckRegistry.Ack.awaitOrderPlanImportAck() =
    entry.deferred.await()

/**
 * Waits for the first import ACK of the registered order task and takes it as the command's
 * confirmation (the ACK, no snapshot).
 */
internal suspend fun OrderTaskImportAckRegistry.Ack.awaitInitialOrderConfirmation(): OrderCommandMemoryConfirmation =
    awaitOrderPlanImportAck().confirmOrderImport()
