/*
 * Commits one "add dishes" batch to an existing table order and returns the saved order, the
 * batch's detail id and the sync bundle from the write. AddDishCommit is a function object:
 * withScope runs invoke inside ShopDataScope.withUnchanged for the same token, and invoke does all
 * the work. invoke first checks an approval continuation when a review detail id is given, then
 * merges the incoming dishes, builds the new order, detail, item, package and fee rows, and writes
 * them in one repository.runPrepared block. After that write it sends an optional change notice
 * and an info log; neither can undo the write or change the returned result.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.core.util.GenerateUtils

import java.math.BigDecimal

/**
 * Holds one prepared add-dish request: the shop token, the target order and optional desk, the new
 * dish and package lines, the precomputed settlement summary, and an optional review detail id
 * with its auditor name. The totals written to the order come from summary, not from the lines, so
 * the caller must compute summary for the order with this batch already included.
 */
internal class AddDishCommit(
    private val token: ShopDataScopeToken,
    private val repository: LocalTableOrderRepository,
    private val deskId: Long?,
    private val orderId: Long,
    private val dishes: List<OrderGoodsItemEntity>,
    private val packages: List<OrderPackageItemEntity>,
    private val source: String,
    private val summary: OrderSettlementSummary,
    private val notify: Boolean,
    private val detailId: Long?,
    private val operatorName: String?,
    private val context: OrderMutationCommitContext,
    private val authority: GoodsInventoryWriteAuthority
) : () -> OrderAppendItemsCommit? {
    /**
     * Builds an identical commit and invokes it through ShopDataScope.withUnchanged(token), so the
     * work runs under that helper for the same token rather than being called directly.
     */
    fun withScope(): OrderAppendItemsCommit? = ShopDataScope.withUnchanged(token) { AddDishCommit(token, repository, deskId, orderId, dishes, packages, source, summary, notify, detailId, operatorName, context, authority)() }
    /**
     * Returns null when the order cannot be found for the shop. Otherwise it returns the saved or
     * existing order with a detail id (null for an empty batch) and the bundle cast from
     * runPrepared. Failed preconditions throw before anything is written.
     */
    override fun invoke(): OrderAppendItemsCommit? {
                val shopId = token.shopId
                val batchDishes = dishes
                val batchPackages = packages
                val reviewDetailIdValue = detailId
                // A review detail id means a reviewed batch is being resumed, so an empty dish and
                // package list at that point is rejected instead of being treated as done.
                require(reviewDetailIdValue == null || batchDishes.isNotEmpty() || batchPackages.isNotEmpty()) {
                    "审核通过的加菜上下文为空，拒绝确认续跑完成"
                }
                // The review detail must exist for this shop; a missing row fails with error
                // rather than falling back to a fresh detail.
                val reviewDetail = reviewDetailIdValue?.let { detailId ->
                    repository.orderInfoDetailDao.getById(detailId, shopId)
                        ?: error("审核加菜批次不存在 detailId=$detailId")
                }
                val auditor = operatorName
                // Reviewed batches are checked against their stored continuation: the action type
                // must be addDish, the auditor must equal operatorName, and the detail's order id
                // and the envelope order id must match. OrderApprovalContinuationPolicy returns
                // the decision.
                if (reviewDetail != null) {
                    val auditorValue = requireNotNull(reviewDetail.id)
                    val continuation = repository.orderApprovalContinuationDao
                        .getByDetailId(auditorValue, shopId)
                    requireNotNull(auditor)
                    val decision = OrderApprovalContinuationPolicy.requireMatchingContinuation(
                        state = reviewDetail.approveStatus,
                        continuation = continuation,
                        expectedActionType = "addDish",
                        expectedAuditor = auditor,
                        expectedDetailOrderId = reviewDetail.orderId,
                        expectedEnvelopeOrderId = orderId
                    )
                    // Any decision other than "PENDING" means the batch was already committed. The
                    // committed rows must exist, and the current order comes back with this detail
                    // id and no bundle, so a repeated call writes nothing a second time.
                    if (decision != "PENDING") {
                        // Continuation is no longer pending: return the already committed order.
                        require(repository.hasCommittedContinuationRows(orderId, auditorValue, shopId)) {
                            "审核加菜凭据已提交但正式菜品缺失 detailId=$auditorValue"
                        }
                        return repository.orderInfoDao.getByIdForShop(orderId, shopId)?.let { existing ->
                            OrderAppendItemsCommit(existing, auditorValue, null)
                        }
                    }
                }

                if (batchDishes.isEmpty() && batchPackages.isEmpty()) {
                    val existing = repository.orderInfoDao.getByIdForShop(orderId, shopId)
                    return existing?.let { OrderAppendItemsCommit(it, null, null) }
                }
                // Repository gate for whether the order still accepts dishes; a blocked order
                // throws before any row is built.
                if (!repository.canAddDishes(orderId, shopId)) {
                    throw OrderAddDishBlockedException()
                }
                val operator = LocalTableOrderRepository.resolveMutationOperatorName(context, auditor)
                val now = CoreTimeManager.currentUtcDateTime()
                // The order is re-read after the gate, and a missing order returns null instead of
                // throwing.
                val order = repository.orderInfoDao.getByIdForShop(orderId, shopId) ?: return null
                val orderDiscountDiffAmount = order.discountDiffAmount
                val orderDiscountAmount = order.discountAmount
                val explicitDeskRecordId = order.deskRecordId
                val explicitDeskId = deskId
                val scopedDeskRecord = explicitDeskId?.let {
                    repository.deskRecordDao.getActiveByDeskId(it, shopId)
                }
                val deskRecordById = explicitDeskRecordId?.let {
                    repository.deskRecordDao.getById(it, shopId)
                }
                // The record named by the order's own deskRecordId wins. The active record for the
                // passed deskId is used only when the order has none or that id no longer
                // resolves. For example, deskRecordId 7 resolving beats any active record on the
                // desk.
                val scopedRecord = deskRecordById ?: scopedDeskRecord
                // The desk record is marked entered, typed DINING and given the order's status,
                // but only when the database allows updating it. Otherwise the record is used
                // unchanged and is not written in the block below.
                val repairedRecord = scopedRecord?.takeIf {
                    repository.database.canUpdateRecord(it, shopId)
                }?.copy(
                    isEntered = true,
                    orderStatus = order.orderStatus,
                    orderType = "DINING",
                    updateBy = operator,
                    updateTime = now
                )
                val deskRecord = repairedRecord ?: scopedRecord
                val deskSnapshot = deskRecord?.let {
                    repository.database.currentDesk(it, shopId)
                }
                // Each commit advances the order revision, computed from the stored value.
                val nextRevision = nextOrderRevision(order.revision)
                // Rows with approveStatus "INIT" are ignored when numbering, and a null lotNum
                // counts as 0. For example, lots 1 and 2 plus an INIT row with lot 5 give
                // submission 3; no rows give 1.
                val detailRecords = repository.orderInfoDetailDao.getByOrderId(orderId, shopId)
                    .filterNot { it.approveStatus == "INIT" }
                val nextSubmissionNo = (detailRecords.maxOfOrNull { it.lotNum ?: 0 } ?: 0) + 1
                // A resumed review keeps its detail row but takes the new lot number and submit
                // time, and its revokeTime is cleared. Without a review, a new ADD detail is built
                // from source and context.
                val detail = if (reviewDetail != null) {
                    reviewDetail.copy(
                        lotNum = nextSubmissionNo,
                        submitTime = now,
                        submitType = "ADD",
                        revokeTime = null,
                        updateBy = operator,
                        updateTime = now
                    )
                } else {
                    repository.buildOrderInfoDetail(
                        orderId,
                        nextSubmissionNo,
                        "ADD",
                        now,
                        source,
                        shopId,
                        context
                    )
                }
                // Lines with equal keys collapse into one entry. The entry keeps the first line's
                // fields, and its quantity becomes the sum of both lines' operationCount. For
                // example, two identical plain dishes with operationCount 2 and 3 become one line
                // with quantity 5.
                val aggregatedDishes = buildList {
                    val seen = mutableMapOf<String, OrderGoodsItemEntity>()
                    (emptyList<OrderGoodsItemEntity>() + batchDishes).forEachIndexed { index, dish ->
                        // 普通菜品用同行语义键聚合，称重菜保持逐项，避免重量/金额混算。
                        val groupKey = if (dish.weightDishes == true) {
                            // The weighted key is built from id, or the list index when id is
                            // null, plus the quantity. A weighted dish with null id at index 3 and
                            // quantity 0.5 gets "weighted:3:0.5".
                            listOf("weighted", dish.id ?: index, dish.quantity ?: BigDecimal.ZERO).joinToString(":")
                        } else {
                            listOf(
                                LocalTableOrderRepository.getProductId(dish),
                                dish.categoryId,
                                dish.stallId?.toString().orEmpty(),
                                dish.name,
                                dish.unitName.orEmpty(),
                                dish.specId?.toString().orEmpty(),
                                dish.specName.orEmpty(),
                                dish.practiceItems.orEmpty(),
                                dish.ingredientItems.orEmpty(),
                                dish.remark.orEmpty(),
                                dish.price?.toString().orEmpty(),
                                dish.discountStatus?.toString().orEmpty(),
                                dish.discountRate?.toString().orEmpty(),
                                dish.discountPrice?.toString().orEmpty()
                            ).joinToString("|")
                        }
                        val entity = seen[groupKey]
                        if (entity == null) {
                            seen[groupKey] = dish
                        } else {
                            // BigDecimal.valueOf turns the summed operationCount into a
                            // whole-number quantity, so any fractional quantity on the merged line
                            // is replaced.
                            seen[groupKey] = entity.copy(quantity = BigDecimal.valueOf((dish.operationCount + entity.operationCount).toLong()))
                        }
                    }
                    addAll(seen.values)
                }
                CoreMoneyFormatter.round(
                    aggregatedDishes.fold(BigDecimal.valueOf(0L)) { acc, item -> acc + KdsStateStore.originalLineAmount(item) } +
                        batchPackages.fold(BigDecimal.valueOf(0L)) { acc, item -> acc + LocalTableOrderRepository.orderPackageAmount(item) }
                )
                // The batch's own amount is the rounded sum of each merged dish's lineAmount plus
                // each package amount. It is used only in the info log below, not stored on the
                // order.
                val batchAmount = CoreMoneyFormatter.round(
                    aggregatedDishes.fold(BigDecimal.valueOf(0L)) { acc, item ->
                        acc + item.lineAmount()
                    } + batchPackages.fold(BigDecimal.valueOf(0L)) { acc, item ->
                        acc + LocalTableOrderRepository.orderPackageAmount(item)
                    }
                )
                val nextTotalAmount = summary.originalAmount
                if (order.payAmount == null && order.settleAmount == null) {
                    CoreMoneyFormatter.round(
                        (orderDiscountAmount ?: BigDecimal.ZERO)
                            .subtract(orderDiscountDiffAmount ?: BigDecimal.ZERO)
                            .max(BigDecimal.ZERO)
                    )
                }
                val nextDueAmount = summary.totalDueAmount
                // Dine-in orders drop takeNo; every other order type keeps its existing one.
                val takeNo = if (OrderType.fromValue(order.orderType) == OrderType.DINE_IN) {
                    null
                } else {
                    order.takeNo
                }
                val receivedAmount = summary.receivedAmount
                val changeAmount = order.changeAmount ?: BigDecimal.ZERO
                // The paid amount is derived from the summary's received amount and the order's
                // change amount, where a null change amount counts as zero.
                val actualPaidAmount = receivedAmount.actualPaidAmount(changeAmount)
                // payAmount and settleAmount both take the new due amount. The member id is filled
                // from the desk record only if the order has none. hasAddedDishes is set, and
                // isSynced is cleared so the order is treated as changed.
                val materializedOrder = order.copy(
                    takeNo = takeNo,
                    vipMemId = order.vipMemId ?: scopedRecord?.memberId,
                    orderAmount = nextTotalAmount,
                    discountedGoodsAmount = summary.discountedGoodsAmount,
                    payAmount = nextDueAmount,
                    businessWipeAmountSnapshot = summary.eraseAmount,
                    amount = actualPaidAmount,
                    orderBusinessDiscountAmount = summary.orderDiscountAmount,
                    serviceFeeAmount = summary.serviceFeeAmount,
                    deskRecordId = explicitDeskRecordId ?: scopedRecord?.id,
                    settleAmount = nextDueAmount,
                    revision = nextRevision,
                    updateBy = operator,
                    updateTime = now,
                    additionalFeeAmount = summary.additionalFeeAmount,
                    taxAmount = summary.taxAmount,
                    discountedAmount = summary.discountedAmount,
                    hasAddedDishes = true,
                    isSynced = false
                )
                // Each merged dish becomes a new item row tied to the detail id and the order. A
                // missing code falls back to the product id text, missing discount and vip prices
                // fall back to the unit price, and a missing usedDiscount falls back to
                // discountStatus.
                val itemRecords = aggregatedDishes.map { dish ->
                    OrderGoodsItemEntity(
                        GenerateUtils.generateOrderItemId(nextSubmissionNo, orderId),
                        detail.id,
                        LocalTableOrderRepository.getProductId(dish),
                        dish.name,
                        dish.categoryId,
                        dish.code ?: LocalTableOrderRepository.getProductId(dish).toString(),
                        LocalTableOrderRepository.getUnitPrice(dish),
                        dish.discountPrice ?: LocalTableOrderRepository.getUnitPrice(dish),
                        dish.vipPrice ?: LocalTableOrderRepository.getUnitPrice(dish),
                        dish.discountStatus,
                        dish.discountRate,
                        dish.unitId,
                        dish.stallId,
                        dish.hasSpecification,
                        dish.hasIngredient,
                        dish.ingredientLimit,
                        dish.hasPractice,
                        dish.requiredPractice,
                        dish.practiceMultiple,
                        dish.weightDishes,
                        dish.exclusive,
                        dish.ingredientItems,
                        dish.practiceItems,
                        dish.remark,
                        dish.makeTime,
                        dish.maxCount,
                        dish.dateRange,
                        dish.weekRange,
                        dish.timeRange,
                        dish.tempPriceChange,
                        dish.usedDiscount ?: dish.discountStatus,
                        dish.minCount,
                        dish.incrementCount,
                        dish.description,
                        orderId,
                        dish.categoryName,
                        dish.unitName,
                        false,
                        LocalTableOrderRepository.resolveInitialKdsProcess().storageValue,
                        null,
                        dish.quantity,
                        BigDecimal.ZERO,
                        BigDecimal.ZERO,
                        shopId,
                        operator,
                        now,
                        operator,
                        now,
                        dish.cover,
                        dish.specId,
                        dish.practiceAmount,
                        dish.ingredientAmount,
                        dish.specName
                    )
                }
                // Package ids use aggregatedDishes.size + nextSubmissionNo + index. With 2 merged
                // dishes in submission 3, packages at index 0 and 1 get 5 and 6.
                val packageRecords = batchPackages.mapIndexed { index, item ->
                    val itemId = GenerateUtils.generateOrderItemId(aggregatedDishes.size + nextSubmissionNo + index, orderId)
                    // A package line that carries a deptId must belong to the committing shop; a
                    // null deptId is accepted.
                    require(item.deptId == null || item.deptId == shopId) { "订单套餐明细不属于提交店铺" }
                    OrderPackageItemEntity(
                        itemId,
                        detail.id,
                        item.packageId,
                        item.code ?: item.packageId?.toString(),
                        item.name,
                        item.status ?: false,
                        item.price,
                        item.categoryId,
                        item.remark,
                        orderId,
                        item.categoryName,
                        item.serveMeal ?: false,
                        item.cover,
                        item.mealEndTime,
                        item.quantity,
                        item.mealedCount ?: 0,
                        item.refundCount ?: 0,
                        shopId,
                        item.items,
                        operator,
                        item.createTime ?: now,
                        operator,
                        item.updateTime ?: now,
                        LocalTableOrderRepository.resolveInitialKdsProcess().storageValue
                    )
                }
                // Fee rows are built from the summary before the write block, so the block only
                // deletes and inserts.
                val feeRecords = repository.prepareSettlementFeeRecords(
                    orderId = orderId,
                    deptId = order.deptId,
                    summary = summary,
                    now = now,
                    operator = operator
                )

                // All row changes go through one runPrepared call on the same database and token,
                // with permission checks and automatic notification switched off. That is why
                // notification is done separately below.
                val bundle = repository.runPrepared(
                    target = repository.database,
                    token = token,
                    requirePermission = false,
                    autoNotify = false
                ) {
                    // The detail row and any items under it are deleted before being reinserted. A
                    // resumed review detail, which already exists, is therefore replaced rather
                    // than duplicated.
                    database.orderInfoDetailDao().deleteByIds(listOf(detail.id), shopId)
                    database.orderInfoDao().deleteItemsByOrderAndDetailIds(orderId, listOf(detail.id), shopId)
                    database.orderInfoDetailDao().insertAll(listOf(detail))
                    database.orderInfoDao().insertAll(listOf(materializedOrder))
                    repairedRecord?.let { database.deskRecordDao().update(it) }
                    database.orderInfoDao().insertAll(itemRecords)
                    database.orderInfoDao().insertAll(packageRecords)
                    // Existing fee rows for the order are replaced only when new fee rows exist;
                    // an empty list leaves the stored fees untouched.
                    if (feeRecords.isNotEmpty()) {
                        database.feeInfoDao().deleteByOrderId(orderId, shopId)
                        database.feeInfoDao().insertAll(feeRecords)
                    }

                    // A reviewed batch is marked finished in the same block as the rows, recording
                    // the auditor and this commit's time as the approve time.
                    detailId?.let { reviewDetailId ->
                        OrderApprovalContinuationConfirmation.finish(
                            repository = repository,
                            token = token,
                            request = OrderApprovalCompletionRequest(
                                envelopeOrderId = orderId,
                                detailId = reviewDetailId,
                                actionType = "addDish",
                                auditor = requireNotNull(auditor),
                                approveTime = now
                            )
                        )
                    }
                } as OrderSyncBundle?
                if (notify) {
                    // The notice is sent only after the write block has returned. A failure is
                    // logged and swallowed, so the caller still receives the committed result.
                    try {
                        OrderSyncBridge.notifyOrderChanged(repository.database, token, orderId)
                    } catch (throwable: Throwable) {
                        try {
                            CoreLogger.e(
                                "orderSync",
                                "加菜已提交但订单通知失败 orderId=$orderId",
                                throwable
                            )
                        } catch (ignored: Throwable) {
                            // 通知失败的日志本身失败时不影响已提交的加菜结果。
                        }
                    }
                }
                // The info log records the batch amount, the new total and the line counts. Any
                // exception it throws is ignored.
                try {
                    CoreLogger.i(
                        "orderSync",
                        "加菜写入 orderId=$orderId batchAmount=$batchAmount nextTotalAmount=$nextTotalAmount batchItems=${aggregatedDishes.size} batchPackages=${batchPackages.size} source=$source"
                    )
                } catch (throwable: Throwable) {
                    // 日志失败不影响已提交的加菜结果。
                }
                // Returns the order as built here, the detail id of this batch, and the bundle
                // from runPrepared.
                return OrderAppendItemsCommit(materializedOrder, detail.id, bundle)
    }
}
