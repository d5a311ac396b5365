package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.generated.dao.GoodsInventoryDao
import com.selvero.xyxpos.core.data.goods.GoodsInventoryEntity
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.shop.ShopAdditionalFeeEntity
import com.selvero.xyxpos.core.data.shop.ShopAdditionalFeePaymentType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreErrorLogStore
import com.selvero.xyxpos.core.log.CoreLogger
import java.math.BigDecimal

class LocalTableOrderRepository {
    private val orderSnapshotRepository: LocalOrderSnapshotRepository = LocalOrderSnapshotRepository(database)

    private val goodsInventoryDao: GoodsInventoryDao by lazy { database.goodsInventoryDao() }

    fun loadDeskRecordByOrderId(orderId: Long): DeskRecordEntity? {
        val recordId = loadScopedOrderEntity(orderId)?.deskRecordId ?: return null
        return deskRecordDao.getById(recordId)
    }

    fun loadDeskRecordForCleaning(deskId: Long, token: ShopDataScopeToken): DeskRecordEntity? {
        ShopDataScope.requirePublishedBinding(token)
        val shopId = token.shopId
        // Without an active record, a desk waiting to be cleaned falls back to its latest record.
        val record = deskRecordDao.getActiveByDeskId(deskId, shopId)
            ?: deskInfoDao.getById(deskId, shopId)?.takeIf {
                it.useStatus == DeskStatusEnum.TO_BE_CLEANED.remoteValue
            }?.let {
                deskRecordDao.getLatestByDeskExcluding(deskId, 0L, shopId)
            }
        // Checked again after the reads, so records read while the shop binding changed are never
        // returned.
        ShopDataScope.requirePublishedBinding(token)
        return record
    }

    fun loadInventoryEntitiesByKeys(
        inventoryKeys: Collection<InventoryDeductionKey>,
        deptId: Long
    ): Map<InventoryDeductionKey, GoodsInventoryEntity> {
        if (inventoryKeys.isEmpty()) return emptyMap()
        val queryKeys = inventoryKeys.toSet()
        return goodsInventoryDao.getByTargets(
            deptId = deptId,
            targetTypes = queryKeys.map { it.targetType }.distinct(),
            targetIds = queryKeys.map { it.targetId }.distinct()
        ).mapNotNull { inventory ->
            val key = InventoryDeductionKey(inventory.targetId, inventory.targetType)
            // The query matches target types and ids separately, so it can return pairs that were
            // never asked for. For example, keys (1, SPEC) and (2, PACKAGE) also match a (2, SPEC)
            // row. Only exact key pairs are kept.
            key.takeIf { it in queryKeys }?.let { it to inventory }
        }.toMap()
    }

    fun loadInventoryResolutionKeys(
        deptId: Long,
        goodsItems: List<OrderGoodsItemEntity>,
        packageItems: List<OrderPackageItemEntity>
    ): Set<InventoryDeductionKey> {
        val keys = mutableSetOf<InventoryDeductionKey>()
        goodsItems.forEach { item ->
            val specId = item.specId
            // Null or non-positive ids have no inventory target and are skipped.
            if (specId != null && specId > 0L) {
                keys += InventoryDeductionKey(
                    targetId = specId,
                    targetType = "SPEC"
                )
            }
        }
        packageItems.forEach { item ->
            val packageId = item.packageId
            if (packageId != null && packageId > 0L) {
                keys += InventoryDeductionKey(
                    targetId = packageId,
                    targetType = "PACKAGE"
                )
            }
        }
        // Only keys that have an inventory row in this department are returned.
        return loadInventoryEntitiesByKeys(keys, deptId).keys
    }

    fun loadManualAdditionalFeeAmounts(orderId: Long): Map<Long, java.math.BigDecimal> {
        // An order outside the current shop yields no fees.
        loadScopedOrderEntity(orderId) ?: return emptyMap()
        val manualFeeIds = database.shopAdditionalFeeDao().getAll()
            .filter {
                if (!ShopDataScope.contains(it.deptId)) {
                    return@filter false
                }
                ShopAdditionalFeePaymentType.fromValue(it.paymentType) ==
                    ShopAdditionalFeePaymentType.MANUAL_ENTRY
            }
            .map(ShopAdditionalFeeEntity::id)
            .toSet()
        // With no manual-entry fees there is nothing to match, so the record query is skipped.
        if (manualFeeIds.isEmpty()) return emptyMap()
        // Records with no fee id or no amount are dropped. If a fee id repeats, the later record
        // wins.
        return database.orderAdditionalRecordDao()
            .getByOrderId(orderId, ShopDataScope.requireCurrentShopId())
            .asSequence()
            .filter { record -> record.fixedAmount != null }
            .mapNotNull { record ->
                record.additionalFeeId?.takeIf { it in manualFeeIds }?.let { feeId ->
                    record.fixedAmount?.let { amount -> feeId to amount }
                }
            }
            .toMap()
    }

    fun loadOrderById(orderId: Long): OrderInfoEntity? {
        val order = loadScopedOrderEntity(orderId)
        if (order == null) {
            CoreLogger.w("mDeskClear", "订单主表不存在 orderId=$orderId")
            return null
        }
        val orderShopId = order.deptId
        // The pending snapshot path returns its order without a shop filter, so this check still
        // matters for those orders.
        if (!ShopDataScope.contains(orderShopId)) {
            val currentShopId = ShopDataScope.currentShopIdOrNull()
            CoreLogger.w(
                "mDeskClear",
                "订单读取被店铺作用域拦截 orderId=$orderId orderShopId=$orderShopId currentShopId=$currentShopId"
            )
            return null
        }
        return order
    }

    fun loadOrderDiscount(orderId: Long): OrderSettlementDiscount {
        val order = loadScopedOrderEntity(orderId)
            ?: return OrderSettlementDiscount()
        return order.recordedSettlementDiscount()
    }

    fun loadOrderInfoDetails(orderId: Long): List<OrderInfoDetailEntity> {
        val bundle = pendingOrderSnapshot(orderId)
        // Details from a pending snapshot take precedence over stored rows.
        if (bundle != null) return bundle.details
        loadScopedOrderEntity(orderId) ?: return emptyList()
        return orderInfoDetailDao.getByOrderId(
            orderId = orderId,
            deptId = ShopDataScope.requireCurrentShopId()
        )
    }

    fun loadOrderSyncBundle(orderId: Long): OrderSyncBundle? {
        return CoreErrorLogStore.sync(
            stage = "snapshot.read_bundle",
            summary = "orderId=$orderId"
        ) {
            orderSnapshotRepository.load(orderId)
        }
    }

    fun loadOrderSyncBundleBatch(
        orderIds: List<Long>,
        token: ShopDataScopeToken,
        logUnchangedChecks: Boolean
    ): OrderSyncBundleBatchLoadResult {
        // Fails fast before waiting on the transaction.
        ShopDataScope.requireUnchanged(token)
        CoreErrorLogStore.current()?.event(
            stage = "snapshot.transaction.wait",
            summary = "orderIds=$orderIds"
        )
        val result = database.runInTransaction<OrderSyncBundleBatchLoadResult> {
            ShopDataScope.requireUnchanged(token)
            orderSnapshotRepository.loadBatchResult(orderIds, logUnchangedChecks)
        }
        // The batch is returned only if the shop scope is still the one in the token; it is
        // checked before the transaction, inside it and again here, so a shop switch at any point
        // discards the result.
        return ShopDataScope.withUnchanged(token) { result }
    }

    internal fun loadPaymentSettlementSnapshot(orderId: Long): OrderPaymentSettlementSnapshot {
        val token = ShopDataScope.captureToken()
        val deptId = token.shopId
        val payments = pendingOrderSnapshot(orderId)?.payments
            ?: orderPaymentDao.getByOrderId(orderId, deptId)
        // Ids must be positive before the identity check below can mean anything.
        require(deptId > 0L && orderId > 0L)
        // Every payment must belong to this shop and this order.
        require(payments.all { it.deptId == deptId && it.orderId == orderId }) {
            "收款缓存支付记录身份不匹配"
        }
        val refundTargetIds = payments
            .filter { PayStatus.fromValue(it.payStatus) == PayStatus.REFUND }
            .mapNotNull(OrderPaymentEntity::targetId)
            .toSet()
        // Ids with a terminal status, plus every payment that a refund points at.
        val alreadyRefundedIds = payments
            .filter { PayStatus.fromValue(it.payStatus)?.isTerminal == true }
            .mapNotNull(OrderPaymentEntity::id)
            .toSet() + refundTargetIds
        // Only paid payments that no refund targets can still be settled. A null amount counts as
        // zero.
        val availablePayments = payments
            .filter { PayStatus.fromValue(it.payStatus) == PayStatus.PAID }
            .filterNot { it.id in refundTargetIds }
            .map { payment ->
                OrderSettlementPaymentLine(
                    paymentId = payment.id,
                    payChannel = payment.payType,
                    payTypeName = payment.payTypeName.orEmpty(),
                    totalAmount = payment.totalAmount ?: java.math.BigDecimal.ZERO
                )
            }
        return OrderPaymentSettlementSnapshot(
            payments = availablePayments,
            alreadyRefundedPaymentIds = alreadyRefundedIds
        ).also {
            // The snapshot is handed out only if the shop scope did not change while it was built.
            ShopDataScope.requireUnchanged(token)
        }
    }

    fun loadScopedOrderEntities(orderIds: List<Long>): List<OrderInfoEntity> {
        if (orderIds.isEmpty()) return emptyList()
        // With no current shop nothing is visible, so the result is empty rather than an error.
        val deptId = ShopDataScope.currentShopIdOrNull()
            ?: return emptyList()
        return orderInfoDao.getByIdsForShop(deptId, orderIds.distinct())
    }

    fun loadScopedOrderEntity(orderId: Long?): OrderInfoEntity? {
        val deptId = ShopDataScope.currentShopIdOrNull()
            ?: return null
        orderId?.let { id ->
            pendingOrderSnapshot(id)?.let { return it.order }
        }
        return orderInfoDao.getByIdForShop(orderId, deptId)
    }
}
