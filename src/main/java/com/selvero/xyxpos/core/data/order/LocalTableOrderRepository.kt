/*
 * Wraps the repository's desk-cleaning validation helper, with its repository, validation callback
 * and shop scope token, as a no-argument function to run later.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.goods.row
import androidx.room.util.appendPlaceholders
import androidx.room.util.newStringBuilder
import com.selvero.xyxpos.core.data.order.prepare
import com.selvero.xyxpos.core.data.order.resolve
import com.selvero.xyxpos.core.data.order.fromOrder
import com.selvero.xyxpos.core.data.order.planSplitOrderBatches
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.generated.dao.OrderInfoDao
import com.selvero.xyxpos.core.data.goods.GoodsInventoryQuantity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.core.util.GenerateUtils
import com.selvero.xyxpos.ordersystem.advertisement.R
import org.json.JSONObject
import java.math.BigDecimal
import java.math.BigInteger
import java.util.LinkedHashMap
import android.content.Context
import androidx.room.util.getColumnIndexOrThrow
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.kds.KdsNotice
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthorityRegistry
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.core.data.order.getOperationCount
import com.selvero.xyxpos.core.data.goods.GoodsInventoryDelta
import com.selvero.xyxpos.core.data.goods.PreparedGoodsInventoryDelta
import com.selvero.xyxpos.core.data.goods.GoodsInventoryTargetType
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.log.CoreLogger
import org.json.JSONArray
import com.selvero.xyxpos.core.data.desk.DeskLifecycleStatus
import java.util.concurrent.Callable
import com.selvero.xyxpos.core.util.XLog
import kotlinx.coroutines.launch
import android.database.Cursor
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.generated.dao.DeskInfoDao
import com.selvero.xyxpos.core.data.generated.dao.DeskRecordDao
import com.selvero.xyxpos.core.data.generated.dao.HoldOrderDao
import com.selvero.xyxpos.core.data.generated.dao.OrderGoodsItemDao
import com.selvero.xyxpos.core.data.generated.dao.OrderGoodsItemDao_Impl
import com.selvero.xyxpos.core.data.generated.dao.OrderInfoDetailDao
import com.selvero.xyxpos.core.data.generated.dao.OrderPackageItemDao
import com.selvero.xyxpos.core.data.generated.dao.OrderPackageItemDao_Impl
import com.selvero.xyxpos.core.data.generated.dao.OrderPaymentDao
import com.selvero.xyxpos.core.data.generated.dao.OrderPaymentTransactionDao
import com.selvero.xyxpos.core.data.goods.GoodsInventoryReportManager
import com.selvero.xyxpos.core.network.CoreOperationException
import com.selvero.xyxpos.core.ui.text.CoreText
import java.util.concurrent.CancellationException
import com.selvero.xyxpos.core.data.generated.dao.GoodsInventoryDao
import com.selvero.xyxpos.core.data.goods.GoodsInventoryEntity
import com.selvero.xyxpos.core.data.shop.ShopAdditionalFeeEntity
import com.selvero.xyxpos.core.data.shop.ShopAdditionalFeePaymentType
import com.selvero.xyxpos.core.log.CoreErrorLogStore
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.data.generated.dao.OrderInfoDetailDao_Impl
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.payment.PaymentChannelCode
import kotlin.jvm.internal.Ref

import com.selvero.xyxpos.sync.core.LanSyncLocatorLambda

class LocalTableOrderRepository(
    databaseSource: () -> CoreRoomDatabase = { CoreDatabaseManager.getDatabase() },
    @JvmField val validateExecution: () -> Unit = {},
) {
    /**
     * The database is opened on first use, not when the repository is built.
     */
    internal val database: CoreRoomDatabase by lazy { databaseSource() }
    internal val deskAreaDao by lazy { database.deskAreaDao() }
    val deskInfoDao by lazy { database.deskInfoDao() }
    val deskRecordDao by lazy { database.deskRecordDao() }
    val orderInfoDao: OrderInfoDao by lazy { database.orderInfoDao() }
    val orderInfoDetailDao by lazy { database.orderInfoDetailDao() }
    internal val orderApprovalContinuationDao by lazy { database.orderApprovalContinuationDao() }
    val orderGoodsItemDao by lazy { database.orderGoodsItemDao() }
    val orderPackageItemDao by lazy { database.orderPackageItemDao() }
    val orderPaymentDao by lazy { database.orderPaymentDao() }
    val orderPaymentTransactionDao by lazy { database.orderPaymentTransactionDao() }
    internal val orderProcessDao by lazy { database.orderProcessDao() }
    private val goodsInventoryDao by lazy { database.goodsInventoryDao() }
    val holdOrderDao by lazy { database.holdOrderDao() }
    internal val deviceSn by lazy(LazyThreadSafetyMode.NONE) { localSn() }

    internal fun buildOrderProcess(
        expectedShopToken: ShopDataScopeToken,
        orderId: Long?,
        processType: OrderProcessType,
        orderSource: String?,
        description: String?,
        operationTimeDisplay: String?,
        processOrderId: Long? = null,
        operatorId: Long? = null,
        operatorName: String? = null,
        processStatus: Long? = null,
        needApprove: Long? = null,
        payMoney: BigDecimal? = null,
        waivedAmount: BigDecimal? = null,
        minimumFee: BigDecimal? = null,
        processMoney: BigDecimal? = null,
        operationReason: String? = null,
        context: OrderMutationCommitContext? = null,
        currentOrder: OrderInfoEntity? = null,
        tableId: String? = null,
        testTableId: String? = null,
        printDataJson: String? = null,
        preparedMembership: Pair<Long?, String?>? = null,
    ): OrderProcessEntity {
        // The shop scope is checked before and after building, so a shop switch during the order
        // lookup fails instead of producing a record tagged with the old shopId.
        ShopDataScope.requireUnchanged(expectedShopToken)
        val shopId = expectedShopToken.shopId
        // A caller-supplied currentOrder skips the lookup. The lookup is limited to the token's
        // shop, so an order from another shop gives null.
        val order = currentOrder ?: processOrderId?.let { id -> orderInfoDao.getByIdForShop(id, shopId) }
        // Operator (id, name) attached to the process record
        val operator: Pair<Long?, String?>? = if (processType == OrderProcessType.SETTLE) {
            operatorId?.let { it to operatorName }
                ?: context?.let { c -> c.processOperatorId?.let { it to c.processOperatorName } }
        } else if (preparedMembership != null) {
            preparedMembership.first?.let { it to preparedMembership.second }
        } else if (context != null) {
            context.processOperatorId?.let { it to context.processOperatorName }
        } else if (printDataJson == null) {
            operatorId?.let { it to operatorName }
                ?: resolve(database, expectedShopToken, order?.vipMemId)
        } else {
            val json = JSONObject(printDataJson)
            // optLong yields 0 for a missing key, so only positive ids count. optString can return
            // the literal "null" for a JSON null, which is treated as no name.
            json.optLong("processOperatorId").takeIf { it > 0L }?.let { id ->
                val name = json.optString("processOperatorName")
                id to name.takeUnless { it.isBlank() || it == "null" }
            }
        }
        // With a processOrderId the source comes from the looked-up order and the orderSource
        // argument is ignored.
        val sourceValue = if (processOrderId == null) orderSource else order?.orderSource
        val entity = OrderProcessEntity(
            GenerateUtils.generateOrderProcessId(orderId),
            orderId,
            processType.remoteValue,
            ShopScanConfigSource.fromValue(sourceValue)?.name,
            operator?.second,
            operationTimeDisplay,
            description,
            shopId,
            processOrderId,
            operator?.first,
            operator?.second,
            order?.orderSn,
            authorizerId = null,
            authorizerName = null,
            authorizationTime = null,
            orderAmount = order?.payAmount ?: payMoney,
            impactAmount = processMoney,
            reasonId = null,
            reasonType = null,
            reasonText = operationReason,
            reasonRemark = null,
            orderType = order?.orderType,
            settleTime = order?.settleTime,
            businessDate = order?.billingDate,
            sourceDeskName = tableId,
            targetDeskName = testTableId,
        )
        ShopDataScope.requireUnchanged(expectedShopToken)
        return entity
    }


    /**
     * Every mutation goes through this repository's validateExecution check.
     */
    internal fun <T> runPrepared(
        database: CoreRoomDatabase,
        tx: ShopDataScopeToken,
        durablePersistence: Boolean = false,
        orderFlowChange: Boolean = false,
        goodsAdded: Boolean = false,
        block: (CoreRoomDatabase, ShopDataScopeToken) -> T
    ): T {
        return ConfirmedLocalMutation.runPrepared(
            database = database,
            shopDataScopeToken = tx,
            validateExecution = validateExecution,
            block = block,
            durablePersistence = durablePersistence,
            orderFlowChange = orderFlowChange,
            goodsAdded = goodsAdded
        )
    }

    internal fun insertOrderProcess(
        tx: ShopDataScopeToken,
        recordId: Long?,
        orderSource: String,
        description: String?,
        operationTime: String?,
        orderId: Long?,
        mutationContext: OrderMutationCommitContext? = null
    ): Long {
        // The SETTLE process of the desk record [recordId] and order [orderId] (buildOrderProcess's order).
        val process = buildOrderProcess(
            tx,
            recordId,
            OrderProcessType.SETTLE,
            orderSource,
            description,
            operationTime,
            orderId,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            mutationContext
        )
        val database = database
        val localSn = localSn()
        val recordId = process.recordId
        val shopId = ShopDataScope.resolveIncomingShopId(process.deptId)
        // The process row must be written inside the transaction that holds the business change.
        if (!database.inTransaction()) {
            throw IllegalStateException("流程必须与业务事实在同一事务记录")
        }
        // A process must belong to a real order, a desk record, or both.
        if (process.orderId == null && recordId == null) {
            throw IllegalArgumentException("流程缺少真实订单或开桌归属")
        }
        // The desk record has to exist under the shop resolved from the process's deptId.
        if (recordId != null && database.deskRecordDao().getById(recordId, shopId) == null) {
            throw IllegalArgumentException("流程开桌记录不存在或不属于当前店铺")
        }
        // The process row, its links and its upload task are written together in the same
        // transaction.
        val persistence = CursorUtil.prepareLocal(process, localSn, emptyList())
        database.orderProcessDao().insertAll(listOf(process))
        val persistenceDao = database.orderProcessPersistenceDao()
        persistenceDao.insertLinks(persistence.links)
        persistenceDao.insertUploadTask(persistence.task)
        return process.id
    }



    // Serializes writes to one local order, keyed by shop and order.
    fun <T> withOrderWriteLock(
        shopId: Long,
        orderId: Long,
        block: () -> T
    ): T {
        return BusinessObjectNetworkGate.run(
            "local_order:$shopId:$orderId",
            block
        )
    }

    fun buildInventoryDeductionMap(
        items: List<OrderGoodsItemEntity>,
        packageItems: List<OrderPackageItemEntity>,
        resolvedKeys: Set<InventoryDeductionKey>?,
        shopId: Long
    ): LinkedHashMap<InventoryDeductionKey, BigDecimal> {
        // Passing keys in lets callers share one lookup across several maps; with null, this call
        // loads them for its own items only.
        val validKeys = resolvedKeys ?: loadInventoryResolutionKeys(shopId, items, packageItems)
        // Insertion order is kept, so deltas follow the order targets first appear.
        val deductionMap = LinkedHashMap<InventoryDeductionKey, BigDecimal>()
        items.forEach { item ->
            val ingredientItems = item.ingredientItems
            // Items with a count of zero or less are skipped whole, ingredients included.
            val itemCount = item.getOperationCount().takeIf { it > 0 } ?: return@forEach
            // Weighed dishes deduct their weight instead of the count; a missing or non-positive
            // weight skips the item, ingredients included.
            val qty = if (item.weightDishes == true) {
                val w = item.quantity ?: return@forEach
                if (!GoodsInventoryQuantity.isPositive(w)) return@forEach
                w
            } else {
                BigDecimal.valueOf(itemCount.toLong())
            }
            val specId = item.specId?.takeIf { it > 0L }
            // A spec is used only when it is a resolved inventory key; otherwise the goods id is
            // used. With neither, no goods deduction is made, but ingredients are still counted.
            val targetKey = specId?.let { InventoryDeductionKey("SPEC", it) }
                ?.takeIf { it in validKeys }
                ?: getProductId(item).takeIf { it > 0L }?.let { InventoryDeductionKey("GOODS", it) }
            targetKey?.let { addInventoryDeduction(deductionMap, it, qty) }
            // Ingredient JSON entries need a positive ingredientId and useCount; anything else is reported as unresolved.
            val ingredientResolution = if (ingredientItems != null && ingredientItems.isNotBlank()) {
                // Text that does not parse as an array is reported whole as unresolved and deducts
                // nothing.
                val array = runCatching { JSONArray(ingredientItems) }.getOrNull()
                if (array == null) {
                    OrderIngredientInventoryResolution(emptyList(), listOf(ingredientItems))
                } else {
                    val selections = ArrayList<OrderIngredientInventorySelection>()
                    val unresolved = ArrayList<String>()
                    for (index in 0 until array.length()) {
                        val value = array.opt(index)
                        if (value is JSONObject) {
                            val ingredientId = value.optLong("ingredientId").takeIf { it > 0L }
                            val useCount = value.optInt("useCount")
                            if (ingredientId != null && useCount > 0) {
                                selections.add(OrderIngredientInventorySelection(useCount, ingredientId))
                            } else {
                                unresolved.add(value.toString())
                            }
                        } else {
                            unresolved.add(value.toString())
                        }
                    }
                    OrderIngredientInventoryResolution(selections, unresolved)
                }
            } else {
                OrderIngredientInventoryResolution(emptyList(), emptyList())
            }
            ingredientResolution.unresolved.let { raw ->
                if (raw.isNotEmpty()) {
                    CoreLogger.w(
                        "mDeskClear",
                        "加料库存身份无法唯一恢复 shopId=$shopId orderId=${item.orderId} itemId=${item.id} raw=$ingredientItems unresolved=$raw"
                    )
                }
            }
            ingredientResolution.selections.forEach { ingredient ->
                val key = InventoryDeductionKey("INGREDIENT", ingredient.ingredientId)
                // Ingredients scale with the item count, even for weighed dishes: 3 items with
                // useCount 2 deduct 6.
                val ingredientQty = BigDecimal.valueOf((itemCount * ingredient.count).toLong())
                addInventoryDeduction(deductionMap, key, ingredientQty)
            }
        }
        packageItems.forEach { item ->
            val packageId = item.packageId?.takeIf { it > 0L } ?: return@forEach
            val qty = item.quantity?.takeIf { it > 0 } ?: return@forEach
            val packageKey = InventoryDeductionKey("PACKAGE", packageId)
            // A package with its own inventory key is deducted as one target; otherwise its goods
            // are deducted.
            if (packageKey in validKeys) {
                addInventoryDeduction(deductionMap, packageKey, BigDecimal.valueOf(qty.toLong()))
            } else {
                // Packages without their own inventory are split into their goods.
                val rawItems = (item.items ?: "").trim()
                val goodsItems = if (rawItems.isBlank()) {
                    emptyList()
                } else {
                    runCatching {
                        val array = JSONArray(rawItems)
                        buildList<InventoryPackageGoodsSelection> {
                            for (index in 0 until array.length()) {
                                val goods = array.optJSONObject(index) ?: continue
                                val goodsId = goods.optLong("goodsId").takeIf { it > 0L } ?: continue
                                // A missing or non-positive quantity counts as 1; entries without
                                // a positive goodsId are skipped, and any parse failure yields an
                                // empty list.
                                val count = goods.optInt("quantity", 1).takeIf { it > 0 } ?: 1
                                add(InventoryPackageGoodsSelection(goodsId, count))
                            }
                        }
                    }.getOrDefault(emptyList())
                }
                if (goodsItems.isEmpty()) {
                    CoreLogger.w(
                        "mDeskClear",
                        "套餐子商品拆解为空 packageId=$packageId itemsJson=${item.items?.take(100)}"
                    )
                }
                goodsItems.forEach { goods ->
                    val key = InventoryDeductionKey("GOODS", goods.goodsId)
                    // Goods count times package quantity: 2 per package over 3 packages deducts 6.
                    addInventoryDeduction(deductionMap, key, BigDecimal.valueOf((goods.count * qty).toLong()))
                }
            }
        }
        return deductionMap
    }

    fun buildInventoryDeltas(
        beforeItems: List<OrderGoodsItemEntity>,
        beforePackageItems: List<OrderPackageItemEntity>,
        afterItems: List<OrderGoodsItemEntity>,
        afterPackageItems: List<OrderPackageItemEntity>,
        shopToken: ShopDataScopeToken
    ): ArrayList<GoodsInventoryDelta> {
        val shopId = shopToken.shopId
        // Keys are loaded once for both snapshots, so the same spec resolves to the same SPEC or
        // GOODS key before and after and the two maps compare like for like.
        val resolvedKeys = loadInventoryResolutionKeys(shopId, beforeItems + afterItems, beforePackageItems + afterPackageItems)
        val beforeMap = buildInventoryDeductionMap(beforeItems, beforePackageItems, resolvedKeys, shopId)
        val afterMap = buildInventoryDeductionMap(afterItems, afterPackageItems, resolvedKeys, shopId)
        // A key present on only one side is compared against zero: before 2 and after 5 gives -3.
        val keys = beforeMap.keys + afterMap.keys
        return keys.mapNotNullTo(ArrayList()) { key ->
            val before = beforeMap[key] ?: GoodsInventoryQuantity.ZERO
            val after = afterMap[key] ?: GoodsInventoryQuantity.ZERO
            val delta = before.subtract(after)
            key.toInventoryDelta(delta)
        }
    }

    fun approvePaidPosBatchesInTransaction(
        shopId: Long,
        orderId: Long,
        source: PaymentRequestSource,
        paymentSucceeded: Boolean,
        operatorId: String?,
        operatorName: String?
    ): List<Long> {
        // Only a successful POS payment approves batches; any other case writes nothing and
        // returns an empty list.
        if (source == PaymentRequestSource.POS && paymentSucceeded) {
            val goodsDetailIds = orderGoodsItemDao.getByOrderId(orderId, shopId).mapNotNull { it.detailId }
            val packageDetailIds = orderPackageItemDao.getByOrderId(orderId, shopId).mapNotNull { it.detailId }
            // Goods and package rows may share a detail id; the set keeps each once.
            val detailIds = (goodsDetailIds + packageDetailIds).toSet()
            val approvedDetails: List<OrderInfoDetailEntity> = resolve(
                orderInfoDetailDao.getByOrderId(orderId, shopId),
                detailIds,
                orderId,
                shopId,
                source,
                paymentSucceeded,
                operatorId.orEmpty(),
                operatorName.orEmpty()
            )
            // The insert is skipped when nothing was approved.
            if (approvedDetails.isNotEmpty()) {
                orderInfoDetailDao.insertAll(approvedDetails)
            }
            // Approved details without an id are left out of the result.
            return approvedDetails.mapNotNull { it.id }
        }
        return emptyList()
    }

    /**
     * The order's own status must allow adding dishes before other orders on the same desk record
     * are checked. A missing order or one outside this shop returns false.
     */
    fun canAddDishes(orderId: Long, shopId: Long): Boolean {
        val entity = orderInfoDao.getByIdForShop(orderId, shopId) ?: return false
        val status = OrderLifecycleStatus.requireFromStorageValue(entity.orderStatus)
        if (status in OrderAddDishEligibilityPolicy.blockingLifecycleStatuses) return false
        val deskRecordId = entity.deskRecordId
        // Orders closed without settlement are ignored. If none are left, the order itself is the
        // only one checked, so the list is never empty. An unknown stored status makes
        // requireFromStorageValue throw rather than return false.
        val relatedOrders = deskRecordId?.let { orderInfoDao.getByDeskRecordId(it, shopId) }.orEmpty()
            .filterNot { it.isClosedWithoutSettlement() }
            .ifEmpty { listOf(entity) }
        val relatedOrderStates = relatedOrders.map {
            OrderAddDishRelatedOrderState(OrderLifecycleStatus.requireFromStorageValue(it.orderStatus))
        }
        // Any related order of the same desk record in a blocking state forbids adding dishes.
        return relatedOrderStates.none { it.lifecycleStatus in OrderAddDishEligibilityPolicy.blockingLifecycleStatuses }
    }

    /**
     * Returns false for a missing order or one already closed without settlement. Otherwise every
     * open order on the same desk record must be unsettled, not refunded and carry no net paid
     * amount.
     */
    fun canCancelOrder(orderId: Long): Boolean {
        val entity = loadScopedOrderEntity(orderId) ?: return false
        if (entity.isClosedWithoutSettlement()) return false
        val deskRecordId = entity.deskRecordId
        val relatedOrders = deskRecordId?.let { orderInfoDao.getByDeskRecordId(it, currentShopId()) }.orEmpty()
            .filterNot { it.isClosedWithoutSettlement() }
            .ifEmpty { listOf(entity) }
        val paidByOrderId = orderPaymentDao.getByOrderIds(ShopDataScope.requireCurrentShopId(), relatedOrders.mapNotNull { it.id })
            .groupBy { it.orderId }
        val relatedUnpaidOrders = relatedOrders.map { relatedOrder ->
            val paidRecords = relatedOrder.id?.let { paidByOrderId[it] }.orEmpty()
            UnpaidOrderCancellationState(
                OrderLifecycleStatus.requireFromStorageValue(relatedOrder.orderStatus),
                sumPaidAfterRefunds(paidRecords) > PAYMENT_AMOUNT_EPSILON,
            )
        }
        if (relatedUnpaidOrders.isEmpty()) return false
        // Settled, refunded or still paid orders on the same desk record block cancellation.
        return relatedUnpaidOrders.none { state ->
            state.lifecycleStatus in setOf(OrderLifecycleStatus.SETTLE, OrderLifecycleStatus.RETURN) ||
                state.hasActivePaidAmount
        }
    }



    /**
     * Commits a desk cleaning command as one confirmed local mutation: the desk back to EMPTY, its
     * record closed and the command's receipt stored. [validate] runs before the rows are read and
     * again once they are prepared.
     */
    fun completeDeskCleaning(
        command: DeskCleaningCommand,
        expectedShopToken: ShopDataScopeToken,
        validate: () -> Unit,
    ) {
        command.requireValid()
        require(command.shopId == expectedShopToken.shopId)
        val checkpoint: () -> Unit = { validateDeskCleaning(this, validate, expectedShopToken) }
        val prepare = LanSyncLocatorLambda(checkpoint, this, command, 2)
        ConfirmedLocalMutation.runSerialized(database, expectedShopToken, true, false, {}, false) { token, rows ->
            @Suppress("UNCHECKED_CAST")
            prepare.invoke(token, rows) as PreparedLocalMutation<Unit>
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
            "SELECT COUNT(*) FROM order_goods_item WHERE NOT EXISTS (SELECT 1 FROM order_info parent WHERE parent.id = order_goods_item.order_id AND parent.dept_id = order_goods_item.dept_id AND parent.is_deleted = 1) AND order_id = ? AND detail_id = ? AND dept_id = ?",
            3,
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
            "SELECT COUNT(*) FROM order_package_item WHERE NOT EXISTS (SELECT 1 FROM order_info parent WHERE parent.id = order_package_item.order_id AND parent.dept_id = order_package_item.dept_id AND parent.is_deleted = 1) AND order_id = ? AND detail_id = ? AND dept_id = ?",
            3,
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
    ): List<GoodsInventoryEntity> {
        // An order with no deduction type, or one in a terminal status, consumes no inventory.
        if (deductionType == null ||
            OrderLifecycleStatus.requireFromStorageValue(orderInfo.orderStatus) in OrderLifecycleStatus.terminalStatuses
        ) {
            return emptyList()
        }
        // Throws if the order has no id, since the allocations are decoded per order id.
        val orderId = requireNotNull(orderInfo.id)
        val allocations = WindowCompat.decode(shopId, orderId, deductionType)
        return loadInventoryEntitiesByKeys(
            allocations.map { allocation ->
                InventoryDeductionKey(
                    targetId = allocation.targetId,
                    targetType = allocation.targetType.value,
                )
            },
            shopId,
        ).values.sortedWith(
            compareBy<GoodsInventoryEntity> { inventory ->
                GoodsInventoryTargetType.entries.firstOrNull { it.value == inventory.targetType }?.ordinal
                    ?: GoodsInventoryTargetType.entries.size
            }
                .thenBy { inventory -> inventory.targetId },
        )
    }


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
        @Suppress("UNCHECKED_CAST")
        return (goodsInventoryDao.getByTargets(
            deptId,
            queryKeys.map { it.targetType }.distinct(),
            queryKeys.map { it.targetId }.distinct()
        ) as List<GoodsInventoryEntity>).mapNotNull { inventory ->
            val key = InventoryDeductionKey(inventory.targetType, inventory.targetId)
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
            .filter { record -> record.additionalAmount != null }
            .mapNotNull { record ->
                record.additionalId?.takeIf { it in manualFeeIds }?.let { feeId ->
                    record.additionalAmount?.let { amount -> feeId to amount }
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

    /** The settlement discount stored on the order header; an unknown or missing type means none. */
    private fun OrderInfoEntity.recordedSettlementDiscount(): OrderSettlementDiscount {
        val type = OrderSettlementDiscountType.entries.firstOrNull { it.name == discountType }
            ?.takeUnless { it == OrderSettlementDiscountType.NONE }
            ?: return OrderSettlementDiscount()
        return OrderSettlementDiscount(type, discountValue ?: BigDecimal.ZERO, reason = reason)
    }

    fun loadOrderInfoDetails(orderId: Long): List<OrderInfoDetailEntity> {
        val bundle = pendingOrderSnapshot(orderId)
        // Details from a pending snapshot take precedence over stored rows.
        if (bundle != null) return bundle.details
        loadScopedOrderEntity(orderId) ?: return emptyList()
        return orderInfoDetailDao.getByOrderId(
            orderId,
            ShopDataScope.requireCurrentShopId()
        )
    }

    fun loadOrderSyncBundle(orderId: Long): OrderSyncBundle? {
        return CoreErrorLogStore.sync(
            stage = "snapshot.read_bundle",
            detail = "orderId=$orderId"
        ) {
            OrderSnapshotBatchLoader(listOf(orderId), ShopDataScope.captureToken(), this, true).call()
                .bundlesByOrderId[orderId]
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
            detail = "orderIds=$orderIds"
        )
        val result = database.runInTransaction<OrderSyncBundleBatchLoadResult> {
            ShopDataScope.requireUnchanged(token)
            OrderSnapshotBatchLoader(orderIds, token, this, true).call()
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
            .filter { PayStatus.fromValue(it.payStatus)?.isTerminal() == true }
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
                    label = payment.payTypeName.orEmpty(),
                    amount = payment.totalAmount ?: java.math.BigDecimal.ZERO,
                    channelCode = payment.payType
                )
            }
        return OrderPaymentSettlementSnapshot(
            ArrayList(availablePayments),
            LinkedHashSet(alreadyRefundedIds)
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
            activeRecordMap = loadbySeatMap,
            orderedDeskIds = buSyncDeskIds,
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
        if (!Trace.canUpdateRecord(database, deskRecordBeforeUpdate, shopId)) {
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

        // The record is rewritten only when the flow status really changes.
        if (deskRecordBeforeUpdate.deskFlowStatus != nextStatus) {
            update.next = update.next.copy(
                deskRecord = deskRecordBeforeUpdate.copy(
                    deskFlowStatus = nextStatus,
                    updateBy = update.next.order.updateBy,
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

    internal fun prepareRemovedItemsInventory(
        goodsItems: List<OrderGoodsItemEntity>,
        packageItems: List<OrderPackageItemEntity>,
        scopeToken: ShopDataScopeToken,
        writeAuthority: GoodsInventoryWriteAuthority,
        allValid: Boolean,
    ): List<PreparedGoodsInventoryDelta> {
        // Returns no changes when the caller's validation failed, so nothing is prepared for
        // restocking.
        if (!allValid) return emptyList()

        val detailIds = (
            goodsItems.mapNotNull { it.detailId } +
                packageItems.mapNotNull { it.detailId }
            ).distinct()
        // Loads the shop's detail rows for the ids, skipping rows whose order is deleted
        val details = detailIds.chunked(300).flatMap { chunk ->
            val detailDao = orderInfoDetailDao
            val shopId = scopeToken.shopId
            val db: RoomDatabase = (detailDao as OrderInfoDetailDao_Impl).__db
            val sql = newStringBuilder()
            // Orders flagged deleted hide their detail rows, and dept_id is bound to the token's
            // shop so rows of another shop never match.
            sql.append("SELECT * FROM order_info_detail WHERE NOT EXISTS (SELECT 1 FROM order_info parent WHERE parent.id = order_info_detail.order_id AND parent.dept_id = order_info_detail.dept_id AND parent.is_deleted = 1) AND id IN (")
            val idCount = chunk.size
            appendPlaceholders(sql, idCount)
            sql.append(") AND dept_id = ")
            sql.append("?")
            // The shop id binds after all ids, e.g. 300 ids put it at index 301, which is also the
            // argument count given to acquire.
            val shopArgIndex = idCount + 1
            val query = RoomSQLiteQuery.acquire(sql.toString(), shopArgIndex)
            var argIndex = 1
            for (detailId in chunk) {
                query.bindLong(argIndex, detailId)
                argIndex++
            }
            query.bindLong(shopArgIndex, shopId)
            db.assertNotSuspendingTransaction()
            val cursor: Cursor = db.query(query, null)
            try {
                val idColumn = getColumnIndexOrThrow(cursor, "id")
                val orderIdColumn = getColumnIndexOrThrow(cursor, "order_id")
                val sourceColumn = getColumnIndexOrThrow(cursor, "source")
                val lotNumColumn = getColumnIndexOrThrow(cursor, "lot_num")
                val lotTimeColumn = getColumnIndexOrThrow(cursor, "lot_time")
                val actionColumn = getColumnIndexOrThrow(cursor, "action")
                val remarkColumn = getColumnIndexOrThrow(cursor, "remark")
                val approveStatusColumn = getColumnIndexOrThrow(cursor, "approve_status")
                val auditNameColumn = getColumnIndexOrThrow(cursor, "audit_name")
                val auditTimeColumn = getColumnIndexOrThrow(cursor, "audit_time")
                val deptIdColumn = getColumnIndexOrThrow(cursor, "dept_id")
                val createByColumn = getColumnIndexOrThrow(cursor, "create_by")
                val createTimeColumn = getColumnIndexOrThrow(cursor, "create_time")
                val updateByColumn = getColumnIndexOrThrow(cursor, "update_by")
                val updateTimeColumn = getColumnIndexOrThrow(cursor, "update_time")
                val sourceSnColumn = getColumnIndexOrThrow(cursor, "source_sn")
                val rows = ArrayList<OrderInfoDetailEntity>(cursor.count)
                while (cursor.moveToNext()) {
                    rows.add(
                        OrderInfoDetailEntity(
                            if (cursor.isNull(idColumn)) null else cursor.getLong(idColumn),
                            if (cursor.isNull(orderIdColumn)) null else cursor.getLong(orderIdColumn),
                            if (cursor.isNull(sourceColumn)) null else cursor.getString(sourceColumn),
                            if (cursor.isNull(lotNumColumn)) null else cursor.getInt(lotNumColumn),
                            if (cursor.isNull(lotTimeColumn)) null else cursor.getString(lotTimeColumn),
                            if (cursor.isNull(actionColumn)) null else cursor.getString(actionColumn),
                            if (cursor.isNull(remarkColumn)) null else cursor.getString(remarkColumn),
                            if (cursor.isNull(approveStatusColumn)) null else cursor.getString(approveStatusColumn),
                            if (cursor.isNull(auditNameColumn)) null else cursor.getString(auditNameColumn),
                            if (cursor.isNull(auditTimeColumn)) null else cursor.getString(auditTimeColumn),
                            if (cursor.isNull(deptIdColumn)) null else cursor.getLong(deptIdColumn),
                            if (cursor.isNull(createByColumn)) null else cursor.getString(createByColumn),
                            if (cursor.isNull(createTimeColumn)) null else cursor.getString(createTimeColumn),
                            if (cursor.isNull(updateByColumn)) null else cursor.getString(updateByColumn),
                            if (cursor.isNull(updateTimeColumn)) null else cursor.getString(updateTimeColumn),
                            if (cursor.isNull(sourceSnColumn)) null else cursor.getString(sourceSnColumn),
                        )
                    )
                }
                rows
            } finally {
                cursor.close()
                // Released only after the cursor is closed, since the pooled query object may be
                // reused once released.
                query.release()
            }
        }.filter { it.approveStatus == "PASS" }
        val passedDetailIds = details.mapNotNull { it.id }.toSet()
        val deductionMap = buildInventoryDeductionMap(
            goodsItems.filter { it.detailId in passedDetailIds },
            packageItems.filter { it.detailId in passedDetailIds },
            null,
            scopeToken.shopId,
        )
        // Removed items give their deducted quantity back
        val deltas = deductionMap.mapNotNull { (key, quantity) ->
            key.toInventoryDelta(quantity.negate())
        }
        return GoodsInventoryManager.prepareDeltas(
            database,
            ArrayList(deltas),
            scopeToken,
        )
    }

    fun prepareSettlementFeeRecords(
        orderId: Long,
        shopId: Long?,
        settlementSummary: OrderSettlementSummary,
        createTime: String,
        createBy: String?,
    ): OrderPreparedFeeRecords {
        // A null shop id fails here with IllegalArgumentException before any record is read.
        val targetShopId = requireNotNull(shopId)
        // Existing rows are keyed by fee id so a repeated settlement updates and reactivates them
        // instead of inserting duplicates.
        val existingTaxMap = database.orderTaxRecordDao().getByOrderId(
            orderId,
            targetShopId,
        ).associateBy { it.taxId }
        val existingAdditionalMap = database.orderAdditionalRecordDao().getByOrderId(
            orderId,
            targetShopId,
        ).associateBy { it.additionalId }

        val taxRecords = settlementSummary.taxFeeDetails.map { (taxId, namedAmount) ->
            val existing = existingTaxMap[taxId]
            if (existing != null) {
                existing.copy(
                    status = true,
                    taxName = namedAmount.first,
                    taxAmount = namedAmount.second,
                )
            } else {
                // Only fees missing from the existing rows get a new id built from the fee id and
                // order id.
                OrderTaxRecordEntity(
                    GenerateUtils.generateOrderItemId(
                        taxId.toInt(),
                        orderId,
                    ),
                    true,
                    orderId,
                    taxId,
                    namedAmount.first,
                    namedAmount.second,
                    targetShopId,
                    createBy,
                    createTime,
                )
            }
        }
        val additionalRecords = settlementSummary.additionalFeeDetails.map { (feeId, namedAmount) ->
            val existing = existingAdditionalMap[feeId]
            if (existing != null) {
                existing.copy(
                    status = true,
                    additionalName = namedAmount.first,
                    additionalAmount = namedAmount.second,
                )
            } else {
                OrderAdditionalRecordEntity(
                    GenerateUtils.generateOrderItemId(
                        feeId.toInt(),
                        orderId,
                    ),
                    true,
                    orderId,
                    feeId,
                    namedAmount.first,
                    namedAmount.second,
                    targetShopId,
                    createBy,
                    createTime,
                )
            }
        }
        // Existing rows whose fee no longer appears in the summary are not in these lists and stay
        // as they were.
        return OrderPreparedFeeRecords(
            ArrayList(taxRecords),
            ArrayList(additionalRecords),
        )
    }

    fun requireFormalMutationAuthority(
        scopeToken: ShopDataScopeToken,
        operation: OrderMutationCommitContext?,
    ): GoodsInventoryWriteAuthority {
        // The repository's own check runs first, then the operation's, then the shop scope must
        // still match the token.
        validateExecution()
        operation?.validateExecution?.invoke()
        ShopDataScope.requireUnchanged(scopeToken)
        val shopId = scopeToken.shopId
        val orderMode = OrderSyncBridge.resolveOrderMutationAuthority(scopeToken)
        val writeAuthority = GoodsInventoryWriteAuthorityRegistry.currentAuthority(shopId)
        // Writes are allowed only in local-authority mode, with an available authority for this
        // same shop, and when an operation is given it must carry that same authority.
        val authorityAllowed = orderMode == OrderMutationAuthorityMode.LOCAL_AUTHORITY &&
            writeAuthority !is GoodsInventoryWriteAuthority.Unavailable &&
            writeAuthority.shopId == shopId &&
            (operation == null || operation.writeAuthority == writeAuthority)
        if (!authorityAllowed) {
            throw OrderMutationAuthorityUnavailableException(
                "订单写入权威不可用: ${orderMode.name}"
            )
        }
        return writeAuthority
    }

    fun requireInventoryAvailableForOrderChange(
        updatedGoodsItems: List<OrderGoodsItemEntity>,
        updatedPackageItems: List<OrderPackageItemEntity>,
        originalGoodsItems: List<OrderGoodsItemEntity>,
        originalPackageItems: List<OrderPackageItemEntity>,
        scopeToken: ShopDataScopeToken,
    ) {
        val shopId = scopeToken.shopId
        // Keys are resolved once over old and new items together so both maps below resolve items
        // the same way.
        val resolvedMenuDetailIds = loadInventoryResolutionKeys(
            shopId,
            updatedGoodsItems + originalGoodsItems,
            updatedPackageItems + originalPackageItems,
        )
        val updatedMap = buildInventoryDeductionMap(
            updatedGoodsItems,
            updatedPackageItems,
            resolvedMenuDetailIds,
            shopId,
        )
        val originalMap = buildInventoryDeductionMap(
            originalGoodsItems,
            originalPackageItems,
            resolvedMenuDetailIds,
            shopId,
        )
        // Stock rows are loaded only for keys present in the updated items; removed keys need no
        // check.
        val entitiesByKey = loadInventoryEntitiesByKeys(
            updatedMap.keys,
            shopId,
        )
        // Only the net increase over the original items has to be in stock
        updatedMap.forEach { (key, updatedQuantity) ->
            val originalQuantity = originalMap[key] ?: GoodsInventoryQuantity.ZERO
            // Original 2 and updated 5 checks 3 more; updated 1 gives a non-positive result and is
            // skipped.
            val netAddition = updatedQuantity.subtract(originalQuantity)
            if (!GoodsInventoryQuantity.isPositive(netAddition)) return@forEach
            // Keys without a stock row are not checked.
            val entity = entitiesByKey[key] ?: return@forEach
            // A null count is treated as unlimited; a negative count skips the check.
            val stockCount = entity.count ?: GoodsInventoryQuantity.UNLIMITED
            if (stockCount.signum() < 0) return@forEach
            val available = com.selvero.xyxpos.core.data.goods.EdgeToEdgeBase.available(
                stockCount,
                entity.inventoryMode,
                entity.dailyLimit,
                entity.deductCount,
                entity.remainToday,
            )
            // The error names the spec, else the goods name, else "type:id".
            val displayName = entity.specName.orEmpty().ifBlank {
                entity.goodsName.orEmpty()
            }.ifBlank { "${key.targetType}:${key.targetId}" }
            com.selvero.xyxpos.core.data.goods.EdgeToEdgeBase.requireAvailable(
                key.targetType,
                displayName,
                netAddition,
                available,
            )
        }
    }

    fun requirePreparedOrderUnchanged(expectedOrder: OrderInfoEntity?) {
        // A null snapshot means there is no prior order to guard, so nothing is compared.
        if (expectedOrder == null) return

        val orderId = requireNotNull(expectedOrder.id)
        // The order is re-read for the current shop and compared with equals; a missing row or any
        // changed field throws, so a stale snapshot cannot overwrite newer data.
        val currentOrder = orderInfoDao.getByIdForShop(orderId, currentShopId())
        if (currentOrder != expectedOrder) {
            throw IllegalStateException("订单在提交前已经变化，禁止用旧快照覆盖")
        }
    }

    /**
     * 拆单前校验：相关订单须为 INIT 或 PAY 状态，且没有有效收款记录和待审核菜品。
     */
    fun requireSplitOrderGroupEligible(currentOrder: OrderInfoEntity, shopId: Long) {
        val currentIsClosed = currentOrder.isClosedWithoutSettlement()
        // A closed current order is checked alone. Otherwise every open order on the same desk
        // record is checked, and if none is left the current order is used so the list is never
        // empty.
        val relatedOrders = if (currentIsClosed) {
            listOf(currentOrder)
        } else {
            currentOrder.deskRecordId
                ?.let { orderInfoDao.getByDeskRecordId(it, shopId) }
                .orEmpty()
                .filterNot { it.isClosedWithoutSettlement() }
                .ifEmpty { listOf(currentOrder) }
        }
        // Orders without an id are left out of both lookups, so they count as having no payments
        // and no pending dishes.
        val relatedOrderIds = relatedOrders.mapNotNull { it.id }
        val paymentsByOrder = orderPaymentDao
            .getByOrderIds(ShopDataScope.requireCurrentShopId(), relatedOrderIds)
            .groupBy { it.orderId }
        val pendingApprovalOrderIds = orderInfoDetailDao
            .getByOrderIds(ShopDataScope.requireCurrentShopId(), relatedOrderIds)
            .filter {
                // A detail still in INIT approval counts as a pending dish and blocks the split.
                it.approveStatus == "INIT"
            }
            .mapNotNull { it.orderId }
            .toSet()
        val eligibilityFacts = relatedOrders.map { order ->
            val payments = order.id?.let { paymentsByOrder[it] }.orEmpty()
            SplitOrderRelatedOrderState(
                OrderLifecycleStatus.requireFromStorageValue(order.orderStatus),
                OrderPaymentSummaryPolicy.activePaidPayments(payments).isNotEmpty(),
                order.id in pendingApprovalOrderIds
            )
        }
        // Every related order must be INIT or PAY. One order in any other state blocks the whole
        // group.
        require(eligibilityFacts.all {
            it.lifecycleStatus in setOf(OrderLifecycleStatus.INIT, OrderLifecycleStatus.PAY)
        }) { "已支付、支付中或已完成订单不可拆单" }
        require(eligibilityFacts.none { it.hasActivePayment }) { "已有收款记录的订单不可拆单" }
        require(eligibilityFacts.none { it.hasPendingApproval }) { "订单有待审核菜品，暂不可拆单" }
    }

    companion object {
        /**
         * Only records accepted by isPaidRecord are summed; a null amount adds zero, and an empty list
         * gives zero.
         */
        @JvmStatic
        fun sumPaidAfterRefunds(payments: List<OrderPaymentEntity>): BigDecimal {
            return payments.filter { isPaidRecord(it) }
                .fold(BigDecimal.ZERO) { acc, item ->
                    acc.add(item.totalAmount ?: BigDecimal.ZERO)
                }
        }

        @JvmStatic
        fun InventoryDeductionKey.toInventoryDelta(quantity: BigDecimal): GoodsInventoryDelta? {
            // Zero changes produce no delta, and so does a target type with no matching entry.
            if (quantity.signum() == 0) return null
            return GoodsInventoryDelta(
                targetType.toInventoryTargetType() ?: return null,
                targetId,
                quantity
            )
        }

        @JvmStatic
        fun String.toInventoryTargetType(): GoodsInventoryTargetType? {
            // Matches on the entry's value, so the strings used as key types must equal those values.
            return GoodsInventoryTargetType.entries.firstOrNull { it.value == this }
        }

        /**
         * Throws when no shop is bound, so no order is created or read without a shop.
         */
        internal fun currentShopId(): Long {
            return ShopDataScope.currentShopIdOrNull()
                ?: error("当前门店编号为空，禁止创建或读取无门店归属的订单")
        }

        internal fun buildDeskRecord(
            deskId: Long,
            dinerNumber: Int,
            memberId: Long?,
            memberText: String?,
            serviceStaffText: String?,
            remark: String?,
            openTime: String?,
            deviceSn: String?,
            recordId: Long?,
            operatorName: String,
        ): DeskRecordEntity {
            // A blank or whitespace-only operator name is stored as null in both operator fields.
            val operator = operatorName.trim().takeIf { it.isNotEmpty() }
            return DeskRecordEntity(
                recordId ?: GenerateUtils.generateDeskRecordId(localSn()),
                deskId,
                dinerNumber,
                0L,
                memberId,
                memberText,
                serviceStaffText,
                remark,
                null,
                true,
                currentShopId(),
                null,
                "USING",
                "DINE_IN",
                operator,
                openTime,
                operator,
                openTime,
            )
        }

        private fun buildOrderInfoDetail(
            orderId: Long,
            tenantId: Int,
            createdAt: String?,
            updatedAt: String?,
            orderSource: String?,
            status: String = "PASS",
            openId: Long,
            orderItemId: Long? = null,
            context: OrderMutationCommitContext?,
        ): OrderInfoDetailEntity {
            // With a context, its operator name is used even when null. The staff session is read
            // only without a context.
            val processOperatorName = if (context != null) {
                context.processOperatorName
            } else {
                PosStaffSession.loadCurrentStaffNameSnapshot()
            }
            val sourceSn = context?.sourceSn ?: localSn()
            return OrderInfoDetailEntity(
                orderItemId ?: GenerateUtils.generateOrderItemId(tenantId, orderId),
                orderId,
                ShopScanConfigSource.requireCanonicalValue(orderSource),
                tenantId,
                updatedAt,
                createdAt,
                null,
                status,
                "",
                null,
                openId,
                processOperatorName,
                updatedAt,
                processOperatorName,
                updatedAt,
                sourceSn.takeUnless { it.isBlank() },
            )
        }

        internal fun buildReturnProcessDescription(
            orderSn: String,
            quantity: BigDecimal,
            amount: BigDecimal,
            operationReason: String?,
            productDesc: String?,
        ): String {
            val context = CoreDatabaseManager.applicationContext
                ?: error("CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)")
            // Zero prints as "0" whatever its scale. Otherwise trailing zeros are dropped, so
            // 2.500 with productDesc " 份" gives "2.5份", and toPlainString keeps 100 as "100"
            // rather than 1E+2.
            val quantityText = (if (quantity.signum() == 0) {
                BigDecimal(BigInteger.ZERO, 0)
            } else {
                quantity.stripTrailingZeros()
            }).toPlainString() + productDesc.orEmpty().trim()
            val details = listOf(
                orderSn.trim().takeUnless { it.isBlank() },
                context.getString(R.string.print_quantity_format, quantityText),
                context.getString(
                    R.string.print_amount_format,
                    CoreMoneyFormatter.format(amount),
                ),
                operationReason?.trim().takeUnless { it.isNullOrBlank() },
            )
            // A blank orderSn or reason becomes null and is dropped, so the separators never
            // surround empty parts.
            return details.filterNotNull().joinToString(" · ")
        }

        internal fun validateDeskCleaning(
            repository: LocalTableOrderRepository,
            checkDeskOpening: () -> Unit,
            expectedShopToken: ShopDataScopeToken,
        ) {
            // Order matters: execution check, then the desk-opening check, then the shop binding
            // must still be published.
            repository.validateExecution()
            checkDeskOpening()
            ShopDataScope.requirePublishedBinding(expectedShopToken)
        }

        /**
         * Falls back from goodsId to id to 0. A 0 product id can therefore stand for items that
         * have neither.
         */
        internal fun getProductId(item: OrderGoodsItemEntity): Long = item.goodsId ?: item.id ?: 0L

        internal fun getUnitPrice(item: OrderGoodsItemEntity): BigDecimal = item.price ?: BigDecimal.ZERO

        private fun addInventoryDeduction(
            quantities: LinkedHashMap<InventoryDeductionKey, BigDecimal>,
            key: InventoryDeductionKey,
            quantity: BigDecimal,
        ) {
            // Zero or negative quantities are ignored. Repeated keys add up, so 1.5 plus 2 for one
            // key stores the normalized 3.5.
            if (!GoodsInventoryQuantity.isPositive(quantity)) return
            quantities[key] = GoodsInventoryQuantity.normalize(
                (quantities[key] ?: GoodsInventoryQuantity.ZERO).add(quantity)
            )
        }


        internal fun localSn(): String {
            // A blank bridge value falls back to the device serial stored in preferences.
            OrderSyncBridge.currentLocalSn().takeIf { it.isNotBlank() }?.let { return it }

            val appContext = CoreDatabaseManager.applicationContext
                ?: throw IllegalStateException("CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)")
            return appContext.getSharedPreferences("sync_local_device_config", Context.MODE_PRIVATE)
                .getString("sn", "")
                .orEmpty()
        }

        internal fun isPaidRecord(record: OrderPaymentEntity): Boolean {
            return PayStatus.fromValue(record.payStatus) == PayStatus.PAID
        }

        private fun OrderInfoEntity.isClosedWithoutSettlement(): Boolean {
            return OrderLifecycleStatus.requireFromStorageValue(orderStatus) in setOf(
                OrderLifecycleStatus.REFUSE,
                OrderLifecycleStatus.CANCEL,
                OrderLifecycleStatus.RETURN,
                OrderLifecycleStatus.VOID
            )
        }

        /**
         * The Nothing return type lets callers use this after ?: when a row is missing.
         */
        internal fun orderChanged(orderId: Long, targetDeskId: Long, shopId: Long): Nothing {
            throw OrderMoveDeskFailure(
                OrderMoveDeskFailureReason.ORDER_CHANGED,
                "换桌订单或开桌记录缺失 orderId=$orderId targetDeskId=$targetDeskId shopId=$shopId"
            )
        }

        internal fun requireCompleteSingleBundle(
            orderId: Long,
            result: OrderSyncBundleBatchLoadResult
        ): OrderSyncBundle? {
            // A load failure is thrown before an incomplete reason. Null means the order has
            // neither a failure nor a bundle.
            result.failuresByOrderId[orderId]?.let { throw it }
            result.incompleteReasonsByOrderId[orderId]?.let { reason ->
                throw OrderSyncSnapshotIncompleteException(reason)
            }
            return result.bundlesByOrderId[orderId]
        }

        internal fun resolveInitialKdsProcess(): OrderGoodsKdsProcess {
            val appContext = CoreDatabaseManager.applicationContext
                ?: throw IllegalStateException("CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)")
            return OrderInitialKdsProcessPolicy.resolve(
                KdsNotice.readSummary(appContext).responsibilities
            )
        }

        internal fun resolveMutationOperatorName(
            mutationContext: OrderMutationCommitContext?,
            configJson: String?
        ): String? {
            val inheritedOperatorName = when {
                mutationContext != null -> mutationContext.processOperatorName
                // A JSON null read with optString comes back as the text "null", so that text is
                // dropped. The mutation context wins over the config JSON, which wins over the
                // current staff session.
                configJson != null ->
                    JSONObject(configJson).optString("processOperatorName", "").takeIf { it != "null" }
                else -> PosStaffSession.loadCurrentStaffNameSnapshot()
            }
            // Surrounding whitespace is trimmed, and a blank name becomes null.
            return inheritedOperatorName?.trim()?.takeIf { it.isNotBlank() }
        }

        /**
         * A missing price or quantity counts as zero. For example, price 12.50 × quantity 3 =
         * 37.50.
         */
        internal fun orderPackageAmount(item: OrderPackageItemEntity): BigDecimal {
            return (item.price ?: BigDecimal.ZERO)
                .multiply(BigDecimal.valueOf((item.quantity ?: 0).toLong()))
        }

        /**
         * Compares by value, so scale is ignored: 1.0 and 1.00 match. Two nulls match; a null
         * never matches a number.
         */
        private fun sameDecimalValue(left: BigDecimal?, right: BigDecimal?): Boolean {
            if (left != null && right != null) {
                return left.compareTo(right) == 0
            }
            return left == right
        }


        /**
         * Net paid amounts at or below this value count as zero, which absorbs rounding leftovers
         * from refunds.
         */
        @JvmField
        val PAYMENT_AMOUNT_EPSILON: BigDecimal = BigDecimal("0.0001")

        private const val TAG = "mDeskClear"
    }
}

/**
 * Deferred call to the repository's desk-cleaning validation step.
 */
private class CompleteDeskCleaningValidation(
    private val repository: LocalTableOrderRepository,
    private val validateExecution: () -> Unit,
    private val scope: ShopDataScopeToken
) : () -> Unit {
    override fun invoke() {
        LocalTableOrderRepository.validateDeskCleaning(repository, validateExecution, scope)
    }
}

/**
 * The suspend call returns its outcome as a Result holding a string, and takes the points as a
 * JSON string.
 */
fun interface CustKdsSmartLaborRemoval {
    suspend operator fun invoke(pointsJson: String): Result<String>
}
