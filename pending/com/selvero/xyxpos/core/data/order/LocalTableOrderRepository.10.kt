package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.data.desk.DeskLifecycleStatus
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.math.BigDecimal

class LocalTableOrderRepository(
    internal val database: CoreRoomDatabase,
) {

    fun loadTableSnapshot(): LocalTableOrderSnapshot {
        val normalizedShopId = currentShopId()
        // Records without a desk id are dropped; if two share a desk id, the later one wins.
        val loadbySeatMap = deskRecordDao.getActiveRecords(ShopDataScope.requireCurrentShopId())
            .filter { it.deskId != null }
            .sortedBy { it.deskId }
            .associateBy { it.deskId!! }
        // Order ids of zero or below are skipped, and repeated ids are queried once.
        val orderStatuses = loadbySeatMap.values
            .mapNotNull { it.orderId?.takeIf { orderId -> orderId > 0 } }
            .distinct()
            .chunked(900)
            .flatMap { orderIds ->
                orderInfoDao.getByIdsForShop(normalizedShopId, orderIds)
            }
            .mapNotNull { order -> order.id?.let { it to order.orderStatus } }
            .toMap()
        val buSyncDeskIds = loadbySeatMap.values
            .mapNotNull { booking ->
                val deskId = booking.deskId ?: return@mapNotNull null
                val orderId = booking.orderId?.takeIf { it > 0L } ?: return@mapNotNull null
                // Status codes match after trimming and ignoring case; an unknown code or a
                // missing order leaves the desk out.
                val orderStatus = orderStatuses[orderId]?.trim()
                    ?.let { code -> OrderLifecycleStatus.entries.firstOrNull { it.storageValue.equals(code, ignoreCase = true) } }
                    ?: return@mapNotNull null
                // Only desks whose order is INIT or PAY are flagged.
                deskId.takeIf { orderStatus in setOf(OrderLifecycleStatus.INIT, OrderLifecycleStatus.PAY) }
            }
            .toSet()
        return LocalTableOrderSnapshot(
            loadbySeatMap = loadbySeatMap,
            buSyncDeskIds = buSyncDeskIds,
        )
    }

    /**
     * Returns null inside an open transaction, without a shop token, or when the entry is missing
     * or stale.
     */
    fun pendingOrderSnapshot(orderId: Long): OrderSyncBundle? {
        // The memory projection is not consulted while a transaction is open.
        if (database.isOpen && database.inTransaction()) {
            return null
        }
        val sourceToken = ShopDataScope.captureTokenOrNull() ?: return null
        ShopDataScope.requirePublishedBinding(sourceToken)
        val key = OrderReplicaMemoryProjection.Key(orderId, sourceToken)
        val entries = OrderReplicaMemoryProjection.entries
        val entry = synchronized(OrderReplicaMemoryProjection) {
            entries[database]?.get(key)
        } ?: return null
        if (!entry.isSourceCurrent()) {
            // Drop the stale entry, and the database bucket once it is empty.
            synchronized(OrderReplicaMemoryProjection) {
                val entriesByKey = entries[database]
                if (entriesByKey != null) {
                    // Identity check, so an entry another thread put in meanwhile is kept.
                    if (entriesByKey[key] === entry) {
                        entriesByKey.remove(key)
                    }
                    if (entriesByKey.isEmpty()) {
                        entries.remove(database)
                    }
                }
            }
            return null
        }
        // Checks again under the lock, so an entry replaced after the staleness check yields null
        // rather than an outdated bundle.
        return synchronized(OrderReplicaMemoryProjection) {
            val bundle = entry.bundle
            if (entries[database]?.get(key) === entry) bundle else null
        }
    }

    /**
     * Returns (old desk, new desk) only when useStatus changes; may also replace update.next with
     * a dirty desk record.
     */
    fun prepareDeskStatusAfterDishQuantityChanged(
        update: PreparedOrderUpdate,
        updateTag: String?,
        token: ShopDataScopeToken,
    ): Pair<DeskInfoEntity, DeskInfoEntity?>? {
        val shopId = token.shopId
        val deskRecordId = update.next.order.deskRecordId ?: return null
        val deskRecordBeforeUpdate = update.next.deskRecord ?: return null
        if (!deskRecordBeforeUpdate.closeTime.isNullOrBlank()) {
            return null
        }
        if (!database.canUpdateRecord(deskRecordBeforeUpdate, shopId)) {
            return null
        }
        val deskId = deskRecordBeforeUpdate.deskId ?: return null

        val siblingOrders = orderInfoDao.getByDeskRecordId(deskRecordId, shopId)
            .filterNot { order ->
                OrderLifecycleStatus.requireFromStorageValue(order.orderStatus) in setOf(
                    OrderLifecycleStatus.SETTLE,
                    OrderLifecycleStatus.REFUSE,
                    OrderLifecycleStatus.CANCEL,
                    OrderLifecycleStatus.RETURN,
                    OrderLifecycleStatus.VOID,
                )
            }
        if (siblingOrders.isEmpty()) {
            return null
        }
        // Any remaining order in PAY status leaves the desk as it is.
        if (siblingOrders.any { order ->
                OrderLifecycleStatus.requireFromStorageValue(order.orderStatus) in setOf(
                    OrderLifecycleStatus.PAY,
                    OrderLifecycleStatus.SETTLE,
                )
            }
        ) {
            return null
        }
        val deskOrderIds = siblingOrders.mapNotNull { it.id }
        // The current order is judged by its pending items, not its stored rows.
        val deskOrderIdsExcludingCurrent = deskOrderIds.filterNot { it == update.next.order.id }
        // Example: every dish returned to zero and no other open order has items, so the desk goes
        // back to USING.
        val deskReplicaHasActiveContent = if (update.next.items.any { item ->
                (item.quantity ?: BigDecimal.ZERO).signum() > 0
            }
        ) {
            true
        } else if (update.next.packageItems.any { item -> (item.quantity ?: 0) > 0 }) {
            true
        } else if (deskOrderIdsExcludingCurrent.isEmpty()) {
            false
        } else {
            orderGoodsItemDao.getByOrderIds(shopId, deskOrderIdsExcludingCurrent).any { item ->
                (item.quantity ?: BigDecimal.ZERO).signum() > 0
            } || orderPackageItemDao.getByOrderIds(shopId, deskOrderIdsExcludingCurrent).any { item ->
                (item.quantity ?: 0) > 0
            }
        }
        val nextLifecycleStatus = if (deskReplicaHasActiveContent) {
            DeskLifecycleStatus.DINING
        } else {
            DeskLifecycleStatus.USING
        }
        val nextStatus = nextLifecycleStatus.storageValue
        val nextUseStatus = DeskStatusEnum.fromLifecycleStatus(nextLifecycleStatus).remoteValue
        val currentDesk = deskInfoDao.getById(deskId) ?: return null
        // Throws IllegalArgumentException when the desk belongs to another shop.
        require(currentDesk.deptId == shopId) {
            "退菜桌台不属于当前店铺 deskId=$deskId shopId=$shopId actual=${currentDesk.deptId}"
        }

        // The record is marked dirty only when the flow status really changes.
        if (deskRecordBeforeUpdate.deskFlowStatus != nextStatus) {
            update.next = update.next.copy(
                deskRecord = deskRecordBeforeUpdate.copy(
                    deskFlowStatus = nextStatus,
                    dirty = true,
                    updateBy = update.next.order.updateBy,
                    sourceTag = updateTag,
                ),
            )
        }

        return if (currentDesk.useStatus != nextUseStatus) {
            currentDesk to currentDesk.copy(
                useStatus = nextUseStatus,
            )
        } else {
            null
        }
    }

}
