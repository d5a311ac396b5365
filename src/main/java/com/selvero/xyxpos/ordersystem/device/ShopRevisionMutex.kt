package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.util.KeyedSuspendOperationGate

/** One lock per shop: the device-list writes of one shop run one at a time. */
internal class ShopRevisionMutex {
    private val gate = KeyedSuspendOperationGate()

    suspend fun <T> runExclusive(shopId: Long, block: suspend () -> T): T =
        gate.runExclusiveJoining(shopId) { block() }
}
