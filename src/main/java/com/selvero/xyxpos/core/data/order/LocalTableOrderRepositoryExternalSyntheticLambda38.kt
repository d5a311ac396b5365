/*
 * Rebuilds an OrderSyncBundle for one order of the token's shop from a seed bundle, and returns
 * null when the order is no longer stored. If the stored order differs from the seed order in
 * anything other than the reported flag, the seed is dropped and the repository reloads the bundle
 * from the database. Otherwise the seed's item, package, tax and additional amounts are brought to
 * stored precision. The order row, desk record, payment transactions, processes, receipts, KDS
 * states, inventory data, flow config, held order and closed desk records are replaced by fresh
 * reads. requireComplete then checks the result.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.order.requireComplete
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.Callable

class LocalTableOrderRepositoryExternalSyntheticLambda38(
    val repository: LocalTableOrderRepository,
    val orderId: Long,
    val token: ShopDataScopeToken,
    val seed: OrderSyncBundle,
) : Callable<OrderSyncBundle?> {

    override fun call(): OrderSyncBundle? {
        val shopId = token.shopId
        val current = repository.orderInfoDao.getByIdForShop(orderId, shopId) ?: return null
        val deskRecordId = current.deskRecordId
        val order = seed.order
        val packageItems = seed.packageItems
        val items = seed.items
        // The reported flag is ignored when comparing the stored order with the seed
        if (KdsStateStore.normalized(current.copy(reported = order.reported)) !=
            KdsStateStore.normalized(order)
        ) {
            CoreLogger.i(
                "OrderCommittedSnapshot",
                "正式订单事实已有变化，按原库重建 token=" + token + " seed=" + order + " current=" + current,
            )
            // A changed order falls back to a full reload and never reaches the seed-based path
            // below.
            return repository.loadOrderSyncBundle(orderId)
        }
        val deskRecord = if (deskRecordId != null) {
            repository.deskRecordDao.getByIds(shopId, listOf(deskRecordId.toLong())).firstOrNull()
        } else {
            null
        }
        // A desk record order id of zero or below counts as none. For orderId 10, a desk record
        // pointing at 12 gives orderIds [10, 12], and one pointing at 10 gives [10] after
        // distinct.
        val linkedOrderId = deskRecord?.orderId?.takeIf { it > 0L }
        val orderIds = listOfNotNull(orderId, linkedOrderId).distinct()
        val processes = repository.orderProcessDao.getByOrderIds(shopId, listOf(orderId))

        ShopDataScope.requireUnchanged(shopId)
        val keyValueDao = repository.database.coreKeyValueDao()
        // Both ids must be positive before they go into the key. For example, shopId 3 and orderId
        // 42 read the key order_inventory_consumption_3_42.
        require(shopId > 0L && orderId > 0L)
        val inventoryConsumption = keyValueDao.getByKey("order_inventory_consumption_" + shopId + "_" + orderId)?.value

        // Amounts are brought to their stored precision
        val normalizedSeed = seed.copy(
            items = items.map {
                it.copy(
                    price = WindowCompat.storedDecimal(it.price),
                    discountPrice = WindowCompat.storedDecimal(it.discountPrice),
                    vipPrice = WindowCompat.storedDecimal(it.vipPrice),
                    quantity = WindowCompat.storedDecimal(it.quantity),
                    mealedCount = WindowCompat.storedDecimal(it.mealedCount),
                    refundCount = WindowCompat.storedDecimal(it.refundCount),
                    practiceAmount = WindowCompat.storedDecimal(it.practiceAmount),
                    ingredientAmount = WindowCompat.storedDecimal(it.ingredientAmount),
                )
            },
            packageItems = packageItems.map { it.copy(price = WindowCompat.storedDecimal(it.price)) },
            taxRecords = seed.taxRecords.map { it.copy(taxAmount = WindowCompat.storedDecimal(it.taxAmount)) },
            additionalRecords = seed.additionalRecords.map {
                it.copy(additionalAmount = WindowCompat.storedDecimal(it.additionalAmount))
            },
        )
        // Keeps desk records of this order or the linked order that are closed and EMPTY, leaving
        // out the order's own desk record.
        val closedDeskRecords = repository.deskRecordDao.getByOrderIds(shopId, orderIds).filter {
            it.id != deskRecordId && !it.closeTime.isNullOrBlank() && it.deskFlowStatus == "EMPTY"
        }
        // getValue throws if the export has no entry for orderId, while a missing receipt list
        // below becomes empty.
        val processSnapshot = CursorUtil.exportForOrders(repository.database, shopId, listOf(orderId), processes)
            .getValue(orderId)
        val sources = HandlerCompat.loadByOrderIds(repository.database, shopId, setOf(orderId))[orderId] ?: emptyList()
        // Payments without an id are skipped. With no ids at all, the transaction query does not
        // run and the list is empty.
        val paymentIds = seed.payments.mapNotNull { it.id }.ifEmpty { null }
        val transactions = paymentIds?.let {
            repository.orderPaymentTransactionDao.getByPaymentIds(shopId, it)
        } ?: emptyList()
        // Only KDS states whose root item belongs to the seed are kept
        val kdsStates = KdsStateStore.loadForOrders(repository.database, shopId, listOf(orderId)).filter { snapshot ->
            if (snapshot.packageItem) {
                packageItems.any { it.id == snapshot.rootItemId }
            } else {
                items.any { it.id == snapshot.rootItemId }
            }
        }
        // The stored current order replaces the seed order, so the stored reported flag is the one
        // kept.
        return requireComplete(
            normalizedSeed.copy(
                order = current,
                deskRecord = deskRecord,
                paymentTransactions = transactions,
                processes = processes,
                processPersistence = processSnapshot,
                mutationReceipts = sources,
                kdsStates = kdsStates,
                inventorySnapshots = repository.inventoryForConsumption(current, inventoryConsumption, shopId),
                inventoryConsumptionJson = inventoryConsumption,
                orderFlowConfig = repository.database.orderFlowConfigDao().getById(orderId, shopId),
                heldOrder = repository.holdOrderDao.getById(orderId, shopId),
                closedDeskRecords = closedDeskRecords,
            ),
            shopId,
        )
    }
}
