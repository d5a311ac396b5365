package com.selvero.xyxpos.core.data.order

import android.database.Cursor
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.generated.dao.DeskInfoDao
import com.selvero.xyxpos.core.data.generated.dao.DeskRecordDao
import com.selvero.xyxpos.core.data.generated.dao.HoldOrderDao
import com.selvero.xyxpos.core.data.generated.dao.OrderGoodsItemDao
import com.selvero.xyxpos.core.data.generated.dao.OrderGoodsItemDao_Impl
import com.selvero.xyxpos.core.data.generated.dao.OrderInfoDao
import com.selvero.xyxpos.core.data.generated.dao.OrderInfoDetailDao
import com.selvero.xyxpos.core.data.generated.dao.OrderPackageItemDao
import com.selvero.xyxpos.core.data.generated.dao.OrderPackageItemDao_Impl
import com.selvero.xyxpos.core.data.generated.dao.OrderPaymentDao
import com.selvero.xyxpos.core.data.generated.dao.OrderPaymentTransactionDao
import com.selvero.xyxpos.core.data.goods.GoodsInventoryReportManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreOperationException
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.ordersystem.advertisement.R
import java.math.BigDecimal
import java.util.concurrent.CancellationException

class LocalTableOrderRepository {
    internal val database: CoreRoomDatabase by lazy { CoreDatabaseProvider.get() }
    val deskInfoDao: DeskInfoDao by lazy { database.deskInfoDao() }
    val deskRecordDao: DeskRecordDao by lazy { database.deskRecordDao() }
    val orderInfoDao: OrderInfoDao by lazy { database.orderInfoDao() }
    val orderInfoDetailDao: OrderInfoDetailDao by lazy { database.orderInfoDetailDao() }
    val orderGoodsItemDao: OrderGoodsItemDao by lazy { database.orderGoodsItemDao() }
    val orderPackageItemDao: OrderPackageItemDao by lazy { database.orderPackageItemDao() }
    val orderPaymentDao: OrderPaymentDao by lazy { database.orderPaymentDao() }
    val orderPaymentTransactionDao: OrderPaymentTransactionDao by lazy { database.orderPaymentTransactionDao() }
    val holdOrderDao: HoldOrderDao by lazy { database.holdOrderDao() }
    val deviceSn: String by lazy { CoreDeviceInfo.deviceSn() }

    fun deleteHoldOrder(holdId: Long?) {
        val shopId = ShopDataScope.captureToken()
        // Only the POS holding local mutation authority may delete hold orders; any other mode
        // fails here before anything is read or written.
        check(OrderSyncBridge.resolveOrderMutationAuthority(shopId) == OrderMutationAuthorityMode.LOCAL_AUTHORITY) {
            "删除挂单只能由当前主 POS 执行"
        }
        val formalAuthority = requireFormalMutationAuthority(shopId, null)
        val requestedHoldIds = listOf(holdId)
        if (requestedHoldIds.isEmpty()) {
            CoreLogger.i(TAG, "删除挂单 count=0 holdId=$holdId")
            return
        }
        val failures = mutableListOf<Throwable>()
        val changedOrderIds = mutableListOf<Long>()
        var commitFailure: Throwable? = null
        // Anything that escapes the per-hold handling below, such as a cancellation, is kept in
        // commitFailure so notifications for holds already deleted still go out before it is
        // rethrown.
        try {
            // 挂单删除逐个单号提交，允许部分成功；交易版本只覆盖本轮实际删除成功的单。
            requestedHoldIds.forEach { requestedHoldId ->
                val candidateHoldId = requestedHoldId!!
                try {
                    var holdOrderDeleted = false
                    ShopDataScope.withUnchanged(shopId) {
                        // The transaction yields null when the hold row is not found for this
                        // shop, so such a hold is neither deleted nor recorded as changed.
                        val orderId = runTransactionWithResult(database) {
                            val depositOrder = holdOrderDao.getById(candidateHoldId, shopId) ?: return@runTransactionWithResult null
                            val orderInfo = depositOrder.orderId?.let { orderInfoDao.getById(it, shopId) }
                            // A hold whose linked order is missing or already deleted is still
                            // marked deleted and journaled, without touching order_info. It counts
                            // as changed only when both its order id and its own id are non-null.
                            val order = orderInfo?.takeIf { !it.isCurrentlyDeleted } ?: run {
                                depositOrder.isDeleted = DeletionFlag.DELETED
                                depositOrder.deletedAt = ShopDataScope.currentTimestamp()
                                // A blank device serial is stored as "local" in the deleted and
                                // updated device fields, but the journal entry receives the raw
                                // serial.
                                depositOrder.deletedDeviceSn = deviceSn.ifBlank { "local" }
                                syncOperationJournalDao.appendLocalMutation(
                                    deptId = shopId.shopId,
                                    businessType = SyncBusinessType.HOLD_ORDER.remoteValue,
                                    businessLocalId = depositOrder.id,
                                    operationType = SyncOperationType.DELETE.remoteValue,
                                    sourceType = SyncSourceType.LOCAL_EVENT.remoteValue,
                                    sourceDevice = deviceSn,
                                )
                                agentDataSynchroniser.clearAllSaleOrders(formalAuthority.token)
                                return@runTransactionWithResult depositOrder.orderId?.takeIf {
                                    depositOrder.id != null
                                }
                            }
                            orderInfo.pendingInventoryEffect = PendingInventoryEffect.SKIP
                            // This is a compare-and-set on the order revision. Any count other
                            // than 1 means another writer changed the order, and the thrown
                            // exception is caught below as a per-hold failure.
                            require(
                                orderInfoDao.updateLifecycleIfMatch(
                                    order = orderInfo,
                                    expectedRevision = assertOrderMutationAllowed(shopId, orderInfo),
                                    updatedDeviceSn = deviceSn.ifBlank { "local" },
                                    updatedAt = ShopDataScope.currentTimestamp(),
                                ) == 1,
                            ) { "订单状态已变化，请重进后重试" }
                            depositOrder.isDeleted = DeletionFlag.DELETED
                            depositOrder.deletedAt = ShopDataScope.currentTimestamp()
                            depositOrder.deletedDeviceSn = deviceSn.ifBlank { "local" }
                            syncOperationJournalDao.appendLocalMutation(
                                deptId = shopId.shopId,
                                businessType = SyncBusinessType.HOLD_ORDER.remoteValue,
                                businessLocalId = depositOrder.id,
                                operationType = SyncOperationType.DELETE.remoteValue,
                                sourceType = SyncSourceType.LOCAL_EVENT.remoteValue,
                                sourceDevice = deviceSn,
                            )
                            agentDataSynchroniser.clearAllSaleOrders(formalAuthority.token)
                            orderInfo.id
                        }
                        holdOrderDeleted = orderId != null
                    }
                    if (holdOrderDeleted) {
                        changedOrderIds.add(candidateHoldId)
                    }
                } catch (throwable: CancellationException) {
                    throw throwable
                } catch (throwable: Exception) {
                    failures.add(throwable)
                    CoreLogger.e(TAG, "删除挂单失败 shopId=${shopId.shopId} holdId=$candidateHoldId", throwable)
                }
            }
        } catch (throwable: Throwable) {
            commitFailure = throwable
        }
        commitFailure?.let { throwable ->
            if (changedOrderIds.isNotEmpty()) {
                // Notification failures are only logged, so they never replace the failure
                // rethrown after these blocks.
                runCatching {
                    OrderSyncBridge.advanceOrderRevision(changedOrderIds, shopId.shopId)
                    OrderSyncBridge.notifyRemoteOrderImportedListenersOnly()
                }.exceptionOrNull()?.let { notifyFailure ->
                    CoreLogger.e(
                        TAG,
                        "挂单已删除但缓存通知失败 shopId=${shopId.shopId} orders=$changedOrderIds",
                        notifyFailure,
                    )
                }
                runCatching {
                    GoodsInventoryReportManager.dispatchAndReportInventoryChangedAsync(
                        database,
                        shopId,
                        "clear_hold_orders",
                    )
                }.exceptionOrNull()?.let { notifyFailure ->
                    CoreLogger.e(
                        TAG,
                        "挂单已删除但库存通知失败 shopId=${shopId.shopId} orders=$changedOrderIds",
                        notifyFailure,
                    )
                }
            }
            throw throwable
        }
        // This is the normal path. Revision advance and inventory dispatch run only when at least
        // one hold was deleted in this call.
        if (changedOrderIds.isNotEmpty()) {
            runCatching {
                OrderSyncBridge.advanceOrderRevision(changedOrderIds, shopId.shopId)
                OrderSyncBridge.notifyRemoteOrderImportedListenersOnly()
            }.exceptionOrNull()?.let { notifyFailure ->
                CoreLogger.e(
                    TAG,
                    "挂单已删除但缓存通知失败 shopId=${shopId.shopId} orders=$changedOrderIds",
                    notifyFailure,
                )
            }
            runCatching {
                GoodsInventoryReportManager.dispatchAndReportInventoryChangedAsync(
                    database,
                    shopId,
                    "clear_hold_orders",
                )
            }.exceptionOrNull()?.let { notifyFailure ->
                CoreLogger.e(
                    TAG,
                    "挂单已删除但库存通知失败 shopId=${shopId.shopId} orders=$changedOrderIds",
                    notifyFailure,
                )
            }
        }
        CoreLogger.i(TAG, "删除挂单 requested=${requestedHoldIds.size} failed=${failures.size} holdId=$holdId")
        // The first failure is thrown and the rest are attached as suppressed. For example, three
        // failed holds give one exception carrying two suppressed ones.
        if (failures.isNotEmpty()) {
            throw failures.first().apply {
                failures.drop(1).forEach(::addSuppressed)
            }
        }
    }

    /**
     * Returns null only when the current desk record id equals expectedDeskRecordId and the desk
     * is still TO_BE_CLEANED. A null expected id matches when no record is loaded.
     */
    fun deskCleaningFailure(
        deskId: Long,
        shopId: ShopDataScopeToken,
        expectedDeskRecordId: Long?,
    ): CoreOperationException? {
        val currentRecord = loadDeskRecordForCleaning(deskId, shopId)
        val currentDesk = deskInfoDao.getById(deskId, shopId.shopId)
        return if (currentRecord?.id == expectedDeskRecordId &&
            currentDesk?.useStatus == DeskStatusEnum.TO_BE_CLEANED.remoteValue
        ) {
            null
        } else {
            CoreOperationException(CoreText.Resource(R.string.core_action_desk_changed, emptyList()), null)
        }
    }

    // Rows whose parent order is marked deleted are not counted.
    fun hasCommittedContinuationRows(
        orderId: Long,
        detailId: Long,
        deptId: Long,
    ): Boolean {
        // The cast to the generated implementation is needed to reach its database, and it throws
        // ClassCastException for any other DAO implementation.
        val goodsItemDao = orderGoodsItemDao as OrderGoodsItemDao_Impl
        val goodsQuery = RoomSQLiteQuery.acquire(
            3,
            "SELECT COUNT(*) FROM order_goods_item WHERE NOT EXISTS (SELECT 1 FROM order_info parent WHERE parent.id = order_goods_item.order_id AND parent.dept_id = order_goods_item.dept_id AND parent.is_deleted = 1) AND order_id = ? AND detail_id = ? AND dept_id = ?",
        )
        goodsQuery.bindLong(1, orderId)
        goodsQuery.bindLong(2, detailId)
        goodsQuery.bindLong(3, deptId)
        val goodsDatabase: RoomDatabase = goodsItemDao.__db
        // This is a blocking query, so it must not run on a thread inside a suspending Room
        // transaction.
        goodsDatabase.assertNotSuspendingTransaction()
        val goodsCursor: Cursor = goodsDatabase.query(goodsQuery, null)
        // The cursor is closed and the pooled query released in finally, even if reading fails. An
        // empty cursor counts as 0.
        val committedGoodsCount = try {
            if (goodsCursor.moveToFirst()) goodsCursor.getInt(0) else 0
        } finally {
            goodsCursor.close()
            goodsQuery.release()
        }
        // Package rows are queried only when no goods row matched.
        if (committedGoodsCount > 0) {
            return true
        }
        val packageItemDao = orderPackageItemDao as OrderPackageItemDao_Impl
        val packageQuery = RoomSQLiteQuery.acquire(
            3,
            "SELECT COUNT(*) FROM order_package_item WHERE NOT EXISTS (SELECT 1 FROM order_info parent WHERE parent.id = order_package_item.order_id AND parent.dept_id = order_package_item.dept_id AND parent.is_deleted = 1) AND order_id = ? AND detail_id = ? AND dept_id = ?",
        )
        packageQuery.bindLong(1, orderId)
        packageQuery.bindLong(2, detailId)
        packageQuery.bindLong(3, deptId)
        val packageDatabase: RoomDatabase = packageItemDao.__db
        packageDatabase.assertNotSuspendingTransaction()
        val packageCursor: Cursor = packageDatabase.query(packageQuery, null)
        val committedPackageCount = try {
            if (packageCursor.moveToFirst()) packageCursor.getInt(0) else 0
        } finally {
            packageCursor.close()
            packageQuery.release()
        }
        return committedPackageCount > 0
    }

    /**
     * Orders without an id, orders in a closed status, and orders in orderIdsToExclude are
     * ignored. A null quantity counts as zero. For example, goods quantity 0 plus package quantity
     * 2 gives true.
     */
    fun hasRemainingActiveOrderItems(
        deskRecordId: Long,
        deptId: Long,
        orderIdsToExclude: Set<Long>,
    ): Boolean {
        val remainingOrders = orderInfoDao.getByDeskRecordId(deskRecordId, deptId)
            .filter { order ->
                val orderId = order.id ?: return@filter false
                val closedStatuses = setOf(
                    OrderLifecycleStatus.SETTLE,
                    OrderLifecycleStatus.REFUSE,
                    OrderLifecycleStatus.CANCEL,
                    OrderLifecycleStatus.RETURN,
                    OrderLifecycleStatus.VOID,
                )
                OrderLifecycleStatus.requireFromStorageValue(order.orderStatus) !in closedStatuses &&
                    orderId !in orderIdsToExclude
            }
        val orderIds = remainingOrders.mapNotNull { it.id }
        if (orderIds.isEmpty()) {
            return false
        }
        val hasGoods = orderGoodsItemDao.getByOrderIds(deptId, orderIds).any { item ->
            (item.quantity ?: BigDecimal.ZERO).signum() > 0
        }
        if (hasGoods) {
            return true
        }
        return orderPackageItemDao.getByOrderIds(deptId, orderIds).any { item ->
            (item.quantity ?: 0) > 0
        }
    }

    fun inventoryForConsumption(
        orderInfo: OrderInfoEntity,
        deductionType: String?,
        shopId: Long,
    ): List<GoodsInventoryEntity?> {
        // An order with no deduction type, or one in a terminal status, consumes no inventory.
        if (deductionType == null ||
            OrderLifecycleStatus.requireFromStorageValue(orderInfo.orderStatus) in OrderLifecycleStatus.terminalStatuses
        ) {
            return emptyList()
        }
        // Throws if the order has no id, since the allocations are decoded per order id.
        val orderId = requireNotNull(orderInfo.id)
        val allocations = OrderInventoryAllocation.decode(shopId, orderId, deductionType)
        return loadInventoryEntitiesByKeys(
            allocations.map { allocation ->
                InventoryDeductionKey(
                    allocation.targetId,
                    allocation.targetType.name,
                )
            },
            shopId,
        ).values.sortedWith(
            compareBy<GoodsInventoryEntity?> { inventory ->
                inventory?.resourceTypeEnum?.ordinal ?: GoodsInventoryResourceTypeEnum.UNKNOWN.ordinal
            }
                .thenBy { inventory -> inventory?.resourceId ?: 0L }
                .thenBy { inventory -> inventory?.id ?: 0L },
        )
    }

    companion object {
        private const val TAG = "mDeskClear"
    }
}
