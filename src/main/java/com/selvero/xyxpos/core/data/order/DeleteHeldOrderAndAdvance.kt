package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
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

/**
 * Inside the caller's transaction: applies the master's deletion of a held order to this shop's
 * rows, as the master's own hold clear writes them: the hold is marked deleted at the master's
 * time; when the held order itself went, its order row, audit snapshots, approval continuations,
 * desk record and sync-required marker go too.
 */
internal fun deleteHeldOrderForShop(database: CoreRoomDatabase, deletion: HeldOrderDeletion, token: ShopDataScopeToken) {
    check(database.inTransaction())
    ShopDataScope.requireUnchanged(token)
    val shopId = token.shopId
    require(deletion.holdId > 0L && deletion.deletedAt >= 0L)
    require(deletion.recordId == null || deletion.orderDeleted)
    database.holdOrderDao().markDeleted(deletion.holdId, shopId, deletion.deletedAt)
    if (deletion.orderDeleted) {
        val orderIds = listOf(deletion.holdId)
        database.orderAuditRequestSnapshotDao().markDeletedByOrderIds(shopId, orderIds)
        database.orderApprovalContinuationDao().markDeletedByOrderIds(shopId, orderIds)
        database.orderInfoDao().markDeleted(shopId, deletion.holdId, deletion.deletedAt)
        deletion.recordId?.let { recordId ->
            database.deskRecordDao().markDeletedIds(shopId = shopId, deletedAt = deletion.deletedAt, ids = listOf(recordId))
        }
        database.coreKeyValueDao().deleteByKey(OrderSyncRequiredMarkerStore.markerKey(shopId = shopId, orderId = deletion.holdId))
    }
}
