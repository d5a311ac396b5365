/*
 * Loads, for a batch of order ids in one shop, everything needed to build one sync bundle per
 * order, reading each table once for the whole batch and then assembling bundles in memory. Ids
 * with no order header are answered from stored void bundles. Ids with a header are rebuilt from
 * their own rows: details, goods, packages, payments and their transactions, flow config, tax and
 * additional records, process rows, mutation receipts, optional kitchen states, desk records and a
 * per-order inventory consumption JSON. Each assembled bundle gets inventory snapshots and must
 * pass requireComplete; an OrderSyncSnapshotIncompleteException moves that id into the incomplete
 * reasons instead. The shop scope token is checked before any read, and the result keeps bundles,
 * incomplete reasons and ids found nowhere apart.
 */
package com.selvero.xyxpos.core.data.order

import androidx.room.RoomSQLiteQuery
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.order.HandlerCompat.loadOrderIds
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreErrorLogStore
import java.util.concurrent.Callable
import com.selvero.xyxpos.core.data.db.`TypeUtils$1`.toBigDecimal

/**
 * Runs as a Callable over a fixed list of ids for one shop token. The suppression covers the casts
 * of CoreErrorLogStore.sync results to typed maps. includeKitchen decides whether kitchen states
 * are read at all.
 */
@Suppress("UNCHECKED_CAST")
internal class OrderSnapshotBatchLoader(
    private val orderIds: List<Long>,
    private val token: ShopDataScopeToken,
    private val repository: LocalTableOrderRepository,
    private val includeKitchen: Boolean,
) : Callable<OrderSyncBundleBatchLoadResult> {
    /**
     * Headers are read first, because only ids with a header go through the remaining queries. All
     * per-table maps are built before the loop, so each order is assembled from memory. The held
     * order, the key-value lookup and inventoryForConsumption are the exceptions, with one call
     * per order.
     */
    override fun call(): OrderSyncBundleBatchLoadResult {
        CoreErrorLogStore.current()?.event("snapshot.transaction.enter", "orderIds=$orderIds")
        // Because the token is checked first, a changed shop scope stops the load before any rows
        // are read. The shop id used in every query comes from the same token.
        ShopDataScope.requireUnchanged(token)
        val shopId = token.shopId
        // The header read runs inside CoreErrorLogStore.sync under the label snapshot.read_orders.
        // Its result is treated as a map from order id to header, and containsKey on that map
        // splits the batch below.
        val orders = CoreErrorLogStore.sync(
            "snapshot.read_orders", "", LocalTableOrderRepositoryExternalSyntheticLambda82(repository, orderIds, shopId, 0),
        ) as Map<Long, OrderInfoEntity>
        // Only ids with no order header are read from the retained void-order records. Ids that have a
        // header are rebuilt from their rows below.
        val bundleEntities = repository.database.orderProcessPersistenceDao().loadVoidBundles(shopId, orderIds.filterNot(orders::containsKey))
        // Keeps the caller's order of ids. This list drives every later query and the assembly
        // loop.
        val orderIdsWithHeader = orderIds.filter(orders::containsKey)
        // detailedOrderIds decides two things later: a void order outside it gets the reduced
        // bundle, and an order inside it gets no closed desk records.
        val detailedOrderIds = loadOrderIds(repository.database, shopId, orderIdsWithHeader)
        // Returning here also keeps the IN (...) queries below from being built with zero
        // placeholders. Example: for ids [5, 6], with no headers and a void bundle stored for 5
        // only, the result is bundles {5} and missing {6}.
        if (orderIdsWithHeader.isEmpty()) {
            return OrderSyncBundleBatchLoadResult(bundlesByOrderId = bundleEntities, incompleteReasonsByOrderId = emptyMap(), missingOrderIds = orderIds.filterNot(bundleEntities::containsKey).toSet(), failuresByOrderId = emptyMap())
        }
        // Only headers with a desk record id contribute, and duplicates are dropped so a desk
        // shared by several orders is read once. With none, the read is skipped.
        val deskRecordIds = orders.values.mapNotNull { it.deskRecordId }.distinct()
        val deskRecords: Map<Long, DeskRecordEntity> = if (deskRecordIds.isEmpty()) emptyMap() else {
            CoreErrorLogStore.sync(
                "snapshot.read_desk_records", "", LocalTableOrderRepositoryExternalSyntheticLambda82(repository, deskRecordIds, shopId, 1),
            ) as Map<Long, DeskRecordEntity>
        }
        // Order ids recorded on those desk records are added when positive. This finds closed
        // records filed under a desk record's own order, even if that order is not in this batch.
        val fallbackOrderIds = deskRecords.values.mapNotNull { record -> record.orderId?.takeIf { orderId -> orderId > 0L } }
        val deskRecordLoadIds = (orderIdsWithHeader + fallbackOrderIds).distinct()
        // Closed desk records that are back to EMPTY, grouped by the order they belonged to.
        val deductionsByOrder = repository.deskRecordDao.getByOrderIds(shopId, deskRecordLoadIds).filter { record ->
            !record.closeTime.isNullOrBlank() && record.deskFlowStatus == "EMPTY"
        }.groupBy { it.orderId }
        // Details, goods, packages and payments are read with the same helper using selectors 0 to
        // 3. Each read gets a fresh copy of the header ids and comes back keyed by a nullable
        // order id.
        val detailsByOrder = CoreErrorLogStore.sync(
            "snapshot.read_details", "", LocalTableOrderRepositoryExternalSyntheticLambda84(repository, shopId, ArrayList(orderIdsWithHeader), 0),
        ) as Map<Long?, List<OrderInfoDetailEntity>>
        val goodsByOrder = CoreErrorLogStore.sync(
            "snapshot.read_goods", "", LocalTableOrderRepositoryExternalSyntheticLambda84(repository, shopId, ArrayList(orderIdsWithHeader), 1),
        ) as Map<Long?, List<OrderGoodsItemEntity>>
        val packageByOrder = CoreErrorLogStore.sync(
            "snapshot.read_packages", "", LocalTableOrderRepositoryExternalSyntheticLambda84(repository, shopId, ArrayList(orderIdsWithHeader), 2),
        ) as Map<Long?, List<OrderPackageItemEntity>>
        val paymentsByOrder = CoreErrorLogStore.sync(
            "snapshot.read_payments", "", LocalTableOrderRepositoryExternalSyntheticLambda84(repository, shopId, ArrayList(orderIdsWithHeader), 3),
        ) as Map<Long?, List<OrderPaymentEntity>>

        // Builds SELECT ... WHERE id IN (?,?,?) AND dept_id = ? by hand. With three header ids,
        // placeholders 1 to 3 take the ids in list order and placeholder 4 takes the shop id,
        // which is why the shop argument index is the id count plus one.
        val flowConfigSql = StringBuilder("SELECT * FROM order_flow_config WHERE id IN (")
        val flowConfigIdCount = orderIdsWithHeader.size
        appendPlaceholders(flowConfigSql, flowConfigIdCount)
        flowConfigSql.append(") AND dept_id = ").append("?")
        val flowConfigShopArg = flowConfigIdCount + 1
        val flowConfigQuery = RoomSQLiteQuery.acquire(flowConfigSql.toString(), flowConfigShopArg)
        orderIdsWithHeader.forEachIndexed { index, id -> flowConfigQuery.bindLong(index + 1, id) }
        flowConfigQuery.bindLong(flowConfigShopArg, shopId)
        // This is Room's check that a blocking query is not run inside a suspending transaction;
        // it is repeated before each hand-built query.
        repository.database.assertNotSuspendingTransaction()
        val flowConfigCursor = repository.database.query(flowConfigQuery, null)
        // Each column is looked up by name once, and getColumnIndexOrThrow fails the whole load if
        // the table lacks one. Nullable columns are read as null, and integer flags become true
        // for any non-zero value.
        val flowConfigs = try {
            val idColumn = getColumnIndexOrThrow(flowConfigCursor, "id")
            val orderTypeColumn = getColumnIndexOrThrow(flowConfigCursor, "order_type")
            val payModelColumn = getColumnIndexOrThrow(flowConfigCursor, "pay_model")
            val autoSettleColumn = getColumnIndexOrThrow(flowConfigCursor, "auto_settle")
            val payTimeoutColumn = getColumnIndexOrThrow(flowConfigCursor, "pay_timeout_min")
            val createByColumn = getColumnIndexOrThrow(flowConfigCursor, "create_by")
            val createTimeColumn = getColumnIndexOrThrow(flowConfigCursor, "create_time")
            val autoReceivingColumn = getColumnIndexOrThrow(flowConfigCursor, "auto_receiving")
            val deptIdColumn = getColumnIndexOrThrow(flowConfigCursor, "dept_id")
            val rows = ArrayList<OrderFlowConfigEntity>(flowConfigCursor.count)
            while (flowConfigCursor.moveToNext()) {
                rows.add(
                    OrderFlowConfigEntity(
                        flowConfigCursor.getLong(idColumn),
                        if (flowConfigCursor.isNull(orderTypeColumn)) null else flowConfigCursor.getString(orderTypeColumn),
                        if (flowConfigCursor.isNull(payModelColumn)) null else flowConfigCursor.getString(payModelColumn),
                        if (flowConfigCursor.isNull(autoSettleColumn)) null else flowConfigCursor.getInt(autoSettleColumn) != 0,
                        if (flowConfigCursor.isNull(payTimeoutColumn)) null else flowConfigCursor.getInt(payTimeoutColumn),
                        if (flowConfigCursor.isNull(createByColumn)) null else flowConfigCursor.getString(createByColumn),
                        if (flowConfigCursor.isNull(createTimeColumn)) null else flowConfigCursor.getString(createTimeColumn),
                        if (flowConfigCursor.isNull(autoReceivingColumn)) null else flowConfigCursor.getInt(autoReceivingColumn) != 0,
                        if (flowConfigCursor.isNull(deptIdColumn)) null else flowConfigCursor.getLong(deptIdColumn),
                    ),
                )
            }
            rows
        } finally {
            // The cursor is closed and the query returned to Room's pool even if mapping a row
            // throws, so the exception still reaches the caller.
            flowConfigCursor.close()
            flowConfigQuery.release()
        }
        // Rows are matched by their own id, which the query compared with order ids, so each
        // header id maps to at most one config. If two rows shared an id, the later one would win.
        val flowConfigByOrder = flowConfigs.associateBy { it.id }

        // Transactions are read once for all payments of all orders. With no payment ids, the DAO
        // call is skipped and no order gets transactions.
        val paymentIds = paymentsByOrder.values.asSequence().flatten().mapNotNull { it.id }.distinct().toList()
        val transactionsByPayment = if (paymentIds.isEmpty()) emptyMap<Long?, List<OrderPaymentTransactionEntity>>() else {
            repository.orderPaymentTransactionDao.getByPaymentIds(shopId, paymentIds).groupBy { it.paymentId }
        }

        val taxSql = StringBuilder("SELECT * FROM order_tax_record WHERE order_id IN (")
        val taxIdCount = orderIdsWithHeader.size
        appendPlaceholders(taxSql, taxIdCount)
        // Sorting by order id and then id lets groupBy below keep each order's tax records in id
        // order, since groupBy preserves the order in which it meets rows.
        taxSql.append(") AND dept_id = ").append("?").append(" ORDER BY order_id ASC, id ASC")
        val taxShopArg = taxIdCount + 1
        val taxQuery = RoomSQLiteQuery.acquire(taxSql.toString(), taxShopArg)
        orderIdsWithHeader.forEachIndexed { index, id -> taxQuery.bindLong(index + 1, id) }
        taxQuery.bindLong(taxShopArg, shopId)
        repository.database.assertNotSuspendingTransaction()
        val taxCursor = repository.database.query(taxQuery, null)
        // The amount column is read as text and converted with toBigDecimal. The other columns
        // follow the same null-check pattern as the flow config rows.
        val taxRecords = try {
            val idColumn = getColumnIndexOrThrow(taxCursor, "id")
            val statusColumn = getColumnIndexOrThrow(taxCursor, "status")
            val orderIdColumn = getColumnIndexOrThrow(taxCursor, "order_id")
            val taxIdColumn = getColumnIndexOrThrow(taxCursor, "tax_id")
            val taxNameColumn = getColumnIndexOrThrow(taxCursor, "tax_name")
            val taxAmountColumn = getColumnIndexOrThrow(taxCursor, "tax_amount")
            val deptIdColumn = getColumnIndexOrThrow(taxCursor, "dept_id")
            val createByColumn = getColumnIndexOrThrow(taxCursor, "create_by")
            val createTimeColumn = getColumnIndexOrThrow(taxCursor, "create_time")
            val rows = ArrayList<OrderTaxRecordEntity>(taxCursor.count)
            while (taxCursor.moveToNext()) {
                rows.add(
                    OrderTaxRecordEntity(
                        if (taxCursor.isNull(idColumn)) null else taxCursor.getLong(idColumn),
                        if (taxCursor.isNull(statusColumn)) null else taxCursor.getInt(statusColumn) != 0,
                        if (taxCursor.isNull(orderIdColumn)) null else taxCursor.getLong(orderIdColumn),
                        if (taxCursor.isNull(taxIdColumn)) null else taxCursor.getLong(taxIdColumn),
                        if (taxCursor.isNull(taxNameColumn)) null else taxCursor.getString(taxNameColumn),
                        toBigDecimal(if (taxCursor.isNull(taxAmountColumn)) null else taxCursor.getString(taxAmountColumn)),
                        if (taxCursor.isNull(deptIdColumn)) null else taxCursor.getLong(deptIdColumn),
                        if (taxCursor.isNull(createByColumn)) null else taxCursor.getString(createByColumn),
                        if (taxCursor.isNull(createTimeColumn)) null else taxCursor.getString(createTimeColumn),
                    ),
                )
            }
            rows
        } finally {
            taxCursor.close()
            taxQuery.release()
        }
        val taxByOrder = taxRecords.groupBy { it.orderId }

        // Same shape as the tax query: one placeholder per header id with the shop id last, sorted
        // so each order's additional records stay in id order after grouping.
        val additionalSql = StringBuilder("SELECT * FROM order_additional_record WHERE order_id IN (")
        val additionalIdCount = orderIdsWithHeader.size
        appendPlaceholders(additionalSql, additionalIdCount)
        additionalSql.append(") AND dept_id = ").append("?").append(" ORDER BY order_id ASC, id ASC")
        val additionalShopArg = additionalIdCount + 1
        val additionalQuery = RoomSQLiteQuery.acquire(additionalSql.toString(), additionalShopArg)
        orderIdsWithHeader.forEachIndexed { index, id -> additionalQuery.bindLong(index + 1, id) }
        additionalQuery.bindLong(additionalShopArg, shopId)
        repository.database.assertNotSuspendingTransaction()
        val additionalCursor = repository.database.query(additionalQuery, null)
        val additionalRecords = try {
            val idColumn = getColumnIndexOrThrow(additionalCursor, "id")
            val statusColumn = getColumnIndexOrThrow(additionalCursor, "status")
            val orderIdColumn = getColumnIndexOrThrow(additionalCursor, "order_id")
            val additionalIdColumn = getColumnIndexOrThrow(additionalCursor, "additional_id")
            val additionalNameColumn = getColumnIndexOrThrow(additionalCursor, "additional_name")
            val additionalAmountColumn = getColumnIndexOrThrow(additionalCursor, "additional_amount")
            val deptIdColumn = getColumnIndexOrThrow(additionalCursor, "dept_id")
            val createByColumn = getColumnIndexOrThrow(additionalCursor, "create_by")
            val createTimeColumn = getColumnIndexOrThrow(additionalCursor, "create_time")
            val rows = ArrayList<OrderAdditionalRecordEntity>(additionalCursor.count)
            while (additionalCursor.moveToNext()) {
                rows.add(
                    OrderAdditionalRecordEntity(
                        if (additionalCursor.isNull(idColumn)) null else additionalCursor.getLong(idColumn),
                        if (additionalCursor.isNull(statusColumn)) null else additionalCursor.getInt(statusColumn) != 0,
                        if (additionalCursor.isNull(orderIdColumn)) null else additionalCursor.getLong(orderIdColumn),
                        if (additionalCursor.isNull(additionalIdColumn)) null else additionalCursor.getLong(additionalIdColumn),
                        if (additionalCursor.isNull(additionalNameColumn)) null else additionalCursor.getString(additionalNameColumn),
                        toBigDecimal(if (additionalCursor.isNull(additionalAmountColumn)) null else additionalCursor.getString(additionalAmountColumn)),
                        if (additionalCursor.isNull(deptIdColumn)) null else additionalCursor.getLong(deptIdColumn),
                        if (additionalCursor.isNull(createByColumn)) null else additionalCursor.getString(createByColumn),
                        if (additionalCursor.isNull(createTimeColumn)) null else additionalCursor.getString(createTimeColumn),
                    ),
                )
            }
            rows
        } finally {
            additionalCursor.close()
            additionalQuery.release()
        }
        val additionalByOrder = additionalRecords.groupBy { it.orderId }

        // Read the candidate rows once, then filter them per order in memory.
        val processCandidates = orderIdsWithHeader.chunked(300).flatMap { chunk ->
            repository.orderProcessDao.getByOrderIds(shopId, chunk)
        }.distinctBy { it.id }
        // exportForOrders receives candidates that were read in chunks of 300 ids, so 650 ids give
        // three calls of 300, 300 and 50, with duplicate rows dropped by id. Its map must hold an
        // entry for every header id, because getValue below throws otherwise.
        val processByOrder = CoreErrorLogStore.sync("snapshot.read_process_persistence", "", block = {
            CursorUtil.exportForOrders(repository.database, shopId, orderIdsWithHeader, processCandidates)
        })
        // Mutation receipts use selector 4. Kitchen states use selector 5 and are read only when
        // includeKitchen is true; otherwise kitchenByOrder stays empty and the kdsStates filter
        // finds nothing.
        val mutationReceiptsByOrder = CoreErrorLogStore.sync(
            "snapshot.read_mutation_receipts", "", LocalTableOrderRepositoryExternalSyntheticLambda84(repository, shopId, ArrayList(orderIdsWithHeader), 4),
        ) as Map<Long, List<OrderMutationReceiptRecord>>
        val kitchenByOrder: Map<Long, List<KdsStateSnapshot>> = if (!includeKitchen) emptyMap() else {
            CoreErrorLogStore.sync(
                "snapshot.read_kitchen", "", LocalTableOrderRepositoryExternalSyntheticLambda84(repository, shopId, ArrayList(orderIdsWithHeader), 5),
            ) as Map<Long, List<KdsStateSnapshot>>
        }
        // Starts from the void bundles, whose ids never have a header, so an assembled bundle
        // never overwrites one. An order that fails completeness gets no entry here.
        val bundles = bundleEntities.toMutableMap()
        val failures = mutableMapOf<Long, String>()
        // getValue on orders cannot miss here, since orderIdsWithHeader was filtered by the same
        // map.
        orderIdsWithHeader.forEach { orderId ->
            val order = orders.getValue(orderId)
            val payments = paymentsByOrder[orderId].orEmpty()
            // Transactions are gathered per payment in the order of the payments list.
            val paymentTransactions = payments.flatMap { payment -> transactionsByPayment[payment.id].orEmpty() }
            val processPersistence = processByOrder.getValue(orderId)
            // Process ids linked in the persistence snapshot let a process row belong to this
            // order even when its own order id differs.
            val acknowledgedProcessIds = processPersistence.links
                .map { it.processId }
                .toSet()
            val deskRecord = order.deskRecordId?.let(deskRecords::get)
            // A void order whose id is not in detailedOrderIds gets a reduced bundle: the header,
            // no items, and only the backend acknowledgements of its process persistence. No desk
            // record, key-value read or held order is loaded for it.
            val bundle = if (order.orderStatus == OrderLifecycleStatus.VOID.storageValue && orderId !in detailedOrderIds) {
                OrderSyncBundle(
                    order = order,
                    items = emptyList(),
                    processPersistence = OrderProcessPersistenceSnapshot(
                        backendAcknowledgements = processPersistence.backendAcknowledgements,
                    ),
                )
            } else {
                // The order's desk record is always attached: the completeness rule
                // (TableInfoKt.requireComplete) needs it for every table order that is not void,
                // and every such order has detail rows. Deductions stay off detailed orders.
                val consumedEntity = deskRecord
                // Example: order 10 has desk record 7, and desk record 7 names order 12. Closed
                // EMPTY records filed under 10 and under 12 are merged, duplicates are removed by
                // id, and record 7 itself is dropped.
                val deskDeductions = (deductionsByOrder[order.id].orEmpty() +
                    deductionsByOrder[deskRecord?.orderId].orEmpty()
                ).distinctBy { it.id }.filterNot { it.id == order.deskRecordId }
                // The inventory consumption JSON is stored per shop and order in the key-value table.
                val keyValueDatabase = repository.database
                // The scope is checked again for each order before the key-value read. require
                // throws IllegalArgumentException for a non-positive shop or order id; the catch
                // below does not handle it, so it ends the whole call.
                ShopDataScope.requireUnchanged(shopId)
                val keyValueDao = keyValueDatabase.coreKeyValueDao()
                require(shopId > 0L && orderId > 0L)
                // The key joins the shop id and order id, so shop 3 and order 42 give
                // order_inventory_consumption_3_42. With no row, the JSON is null.
                val inventoryConsumptionJson = keyValueDao
                    .getByKey("order_inventory_consumption_${shopId}_$orderId")?.value
                // Every list falls back to empty when its map has no entry. A process row is kept
                // if its order id matches, if its id is among the acknowledged links, or if it has
                // no order id but its record id equals the order's desk record id. Kitchen states
                // are kept only when their root item id is found among this order's package items
                // or goods items, chosen by the snapshot's packageItem flag.
                OrderSyncBundle(
                    order = order,
                    deskRecord = consumedEntity,
                    details = detailsByOrder[orderId].orEmpty(),
                    items = goodsByOrder[orderId].orEmpty(),
                    packageItems = packageByOrder[orderId].orEmpty(),
                    payments = payments,
                    paymentTransactions = paymentTransactions,
                    taxRecords = taxByOrder[orderId].orEmpty(),
                    additionalRecords = additionalByOrder[orderId].orEmpty(),
                    processes = processCandidates.filter { process ->
                        process.orderId == orderId || process.id in acknowledgedProcessIds ||
                            (process.orderId == null && order.deskRecordId != null && process.recordId == order.deskRecordId)
                    },
                    processPersistence = processPersistence,
                    mutationReceipts = mutationReceiptsByOrder[orderId].orEmpty(),
                    kdsStates = kitchenByOrder[orderId].orEmpty().filter { snapshot ->
                        if (snapshot.packageItem) packageByOrder[orderId].orEmpty().any { it.id == snapshot.rootItemId }
                        else goodsByOrder[orderId].orEmpty().any { it.id == snapshot.rootItemId }
                    },
                    inventoryConsumptionJson = inventoryConsumptionJson,
                    orderFlowConfig = flowConfigByOrder[orderId],
                    heldOrder = repository.holdOrderDao.getById(orderId, shopId),
                    closedDeskRecords = if (orderId in detailedOrderIds) emptyList() else deskDeductions,
                )
            }
            // Inventory snapshots are derived from the order and its consumption JSON before the
            // completeness check, so requireComplete sees them. Only
            // OrderSyncSnapshotIncompleteException is caught. Its message, or a fixed fallback
            // when the message is blank, becomes the incomplete reason, and the loop moves on to
            // the next order.
            try {
                val preparedBundle = bundle.copy(
                    inventorySnapshots = repository.inventoryForConsumption(
                        order,
                        bundle.inventoryConsumptionJson,
                        shopId,
                    ),
                )
                bundles[orderId] = requireComplete(preparedBundle, shopId)
            } catch (error: OrderSyncSnapshotIncompleteException) {
                failures[orderId] = error.message.orEmpty().ifBlank { "订单同步快照不完整" }
            }
        }
        // Failed orders had a header, so they are not counted as missing. failuresByOrderId is
        // always returned empty.
        return OrderSyncBundleBatchLoadResult(bundlesByOrderId = bundles, incompleteReasonsByOrderId = failures, missingOrderIds = orderIds.filterNot { orderId ->
            orders.containsKey(orderId) || bundleEntities.containsKey(orderId)
        }.toSet(), failuresByOrderId = emptyMap())
    }
}
