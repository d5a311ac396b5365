package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/** Deletes the held order in a transaction, then advances the order revision and notifies listeners. */
internal class DeleteHeldOrderAndAdvance(
    private val deletion: HeldOrderDeletion,
    private val token: ShopDataScopeToken,
) : () -> Unit {
    override fun invoke() {
        val database = CoreDatabaseManager.database
        database.runInTransaction {
            deleteHeldOrderForShop(database, deletion, token)
        }
        // Runs only after the transaction commits; if the delete throws, neither the revision
        // advance nor the notification happens.
        OrderSyncBridge.advanceOrderRevision(listOf(deletion.holdId), token.shopId)
        OrderSyncBridge.notifyRemoteOrderImportedListenersOnly(deletion.holdId)
    }
}
