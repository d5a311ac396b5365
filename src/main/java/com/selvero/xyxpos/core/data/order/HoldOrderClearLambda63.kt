/*
 * Clears one held order for a shop within a running transaction. When the held order's linked
 * order is a no-table or take-out order, it clears the order's unpublished flow, gives back the
 * reserved stock, soft-deletes the order with its audit, approval and desk records, removes its
 * sync marker and sets the caller's flag. Whenever the hold exists, the hold row is soft-deleted.
 * A pending-deletion entry is then written to the core key-value store with the stored deletion
 * time, the order flag and the desk record id. The write authority is checked to still be current
 * last.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthorityRegistry
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

import kotlin.jvm.internal.Ref

import org.json.JSONObject

internal fun LocalTableOrderRepository.clearActiveHoldOrder(
    holdId: Long,
    shopId: Long,
    token: ShopDataScopeToken,
    authority: GoodsInventoryWriteAuthority,
    clearedNoTableOrderId: Ref.BooleanRef,
) {
    // With no hold for this id and shop, nothing is changed; the hold and its order share the id
    // holdId.
    val hold = holdOrderDao.getById(holdId, shopId) ?: return
    val order = orderInfoDao.getByIdForShop(holdId, shopId)
    // Only these two order types get their order and stock cleared; other types, or a missing
    // order, lose only the hold row.
    if (order != null &&
        OrderType.fromValue(order.orderType) in setOf(OrderType.NO_TABLE_IN, OrderType.TAKE_OUT)
    ) {
        // A false result makes error throw IllegalStateException before any stock or record is
        // changed, so the order is kept as it was.
        if (!database.orderProcessPersistenceDao().clearUnpublishedFlowForShop(
                shopId = shopId,
                orderIds = listOf(holdId),
            )
        ) {
            error(
                "挂单包含已发布订单、支付或共享流程，保留原记录 " +
                    "shopId=$shopId holdId=$holdId",
            )
        }
        // Return the reserved stock of the held order.
        val reserved = buildInventoryDeductionMap(
            orderGoodsItemDao.getByOrderId(holdId, shopId),
            orderPackageItemDao.getByOrderId(holdId, shopId),
            null,
            shopId,
        ).mapNotNull { (productId, quantity) ->
            with(LocalTableOrderRepository) { productId.toInventoryDelta(quantity.negate()) }
        }
        // Each deduction quantity was negated before conversion, so a reserved quantity of 3 is
        // applied as -3, which returns it to stock.
        GoodsInventoryManager.applyDeltas(
            database,
            ArrayList(reserved),
            "clear_hold_orders",
            token,
            authority,
        )
        database.orderAuditRequestSnapshotDao()
            .markDeletedByOrderIds(shopId, listOf(holdId))
        database.orderApprovalContinuationDao().markDeletedByOrderIds(shopId, listOf(holdId))
        orderInfoDao.markDeleted(shopId, holdId, System.currentTimeMillis())
        order.deskRecordId?.let { deskRecordId ->
            database.deskRecordDao()
                .markDeletedIds(shopId = shopId, deletedAt = System.currentTimeMillis(), ids = listOf(deskRecordId))
        }
        database.coreKeyValueDao().deleteByKey(OrderSyncRequiredMarkerStore.markerKey(shopId = shopId, orderId = holdId))
        // The caller reads this Ref after the call; only this branch sets it.
        clearedNoTableOrderId.element = true
    }
    holdOrderDao.markDeleted(hold.id, shopId, System.currentTimeMillis())
    // The row is read back, deleted rows included, so the entry stores the deletedAt that was
    // saved; requireNotNull throws if the row cannot be read.
    val deletedAt = requireNotNull(holdOrderDao.getIncludingDeleted(hold.id, shopId)).deletedAt
    val deletedOrder = clearedNoTableOrderId.element
    // recordId stays null unless the order flag is set, so a kept order records no desk record id.
    val recordId = order?.deskRecordId.takeIf { deletedOrder }
    // Record the pending deletion inside the running transaction.
    val coreDatabase = CoreDatabaseManager.database
    // check throws IllegalStateException when the core database has no open transaction, so the
    // entry is never written outside one.
    check(coreDatabase.inTransaction())
    coreDatabase.coreKeyValueDao().insertOrReplace(
        CoreKeyValueEntity(
            key = "held_order_deletion_pending:${token.shopId}:${hold.id}",
            value = JSONObject()
                .put("holdId", hold.id)
                .put("deletedAt", deletedAt)
                .put("orderDeleted", deletedOrder)
                .put("recordId", recordId ?: JSONObject.NULL)
                .toString(),
        ),
    )
    // The authority is checked after all writes, so a stale one fails the call at its end.
    GoodsInventoryWriteAuthorityRegistry.requireCurrent(authority)
}
