package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * Applies on this device a held-order deletion the master POS published; the master's side is
 * LocalTableOrderRepository.clearActiveHoldOrder, which records the deletion it publishes.
 */
internal object HeldOrderDeletionCommands {
    /**
     * Runs the deletion under the order's write claim, the key local order writes take
     * (LocalTableOrderRepository.withOrderWriteLock). Unchecked: the caller has already checked
     * that the fact comes from the current master.
     */
    @JvmStatic
    fun deleteWithMutationClaimUnchecked(deletion: HeldOrderDeletion, token: ShopDataScopeToken) {
        BusinessObjectNetworkGate.run(
            "local_order:${token.shopId}:${deletion.holdId}",
            DeleteHeldOrderAndAdvance(deletion, token),
        )
    }
}

