/*
 * Wraps a call to PickupSync.announce with a fixed origin and pickup call, for running inside a
 * coroutine.
 */
package com.selvero.xyxpos.sync.pickup

import com.selvero.xyxpos.core.pickup.PickupCall
import kotlinx.coroutines.CoroutineScope

class PickupSyncRequestAnnounceLambda(
    private val origin: PickupSync.Origin,
    private val call: PickupCall,
) {
    suspend fun invokeSuspend(scope: CoroutineScope) {
        PickupSync.announce(origin, call)
    }
}
