/*
 * Waits for the receipt deferred, then returns true whatever the receipt is, even null.
 */
package com.selvero.xyxpos.sync.pickup

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

class PickupSyncRequestAwaitTrueLambda(
    private val result: CompletableDeferred<PickupDeviceReceiptResult?>,
) {
    suspend fun invokeSuspend(scope: CoroutineScope): Boolean {
        // Throws if the deferred failed.
        result.await()
        return true
    }
}
