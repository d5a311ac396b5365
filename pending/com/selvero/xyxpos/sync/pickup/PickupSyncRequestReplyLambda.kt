/*
 * Suspends until the receipt deferred completes, then returns its possibly null result or rethrows
 * its failure.
 */
package com.selvero.xyxpos.sync.pickup

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

class PickupSyncRequestReplyLambda(
    private val result: CompletableDeferred<PickupDeviceReceiptResult?>,
) {
    suspend fun invokeSuspend(scope: CoroutineScope) = result.await()
}
