package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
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

/**
 * Mirrors the master's hold clear on this device's rows, inside the caller's transaction: the hold
 * row is marked deleted at the master's deletedAt; when the master deleted the order too, the
 * order, its audit snapshots and approval continuations, its desk record and its sync-required
 * marker go as well.
 */
internal fun deleteHeldOrderForShop(
    database: CoreRoomDatabase,
    deletion: HeldOrderDeletion,
    token: ShopDataScopeToken,
) {
    check(database.inTransaction())
    ShopDataScope.requireUnchanged(token)
    val shopId = token.shopId
    val holdId = deletion.holdId
    database.holdOrderDao().markDeleted(holdId, shopId, deletion.deletedAt)
    if (deletion.orderDeleted) {
        database.orderAuditRequestSnapshotDao().markDeletedByOrderIds(shopId, listOf(holdId))
        database.orderApprovalContinuationDao().markDeletedByOrderIds(shopId, listOf(holdId))
        database.orderInfoDao().markDeleted(shopId, holdId, deletion.deletedAt)
        deletion.recordId?.let { recordId ->
            database.deskRecordDao().markDeletedIds(shopId = shopId, deletedAt = deletion.deletedAt, ids = listOf(recordId))
        }
        database.coreKeyValueDao().deleteByKey(OrderSyncRequiredMarkerStore.markerKey(shopId = shopId, orderId = holdId))
    }
}
