package com.selvero.xyxpos.core.data.order

import androidx.activity.EdgeToEdgeBase
import androidx.compose.ui.unit.DpKt
import androidx.core.view.WindowCompat
import androidx.room.util.CursorUtil
import androidx.room.util.TableInfoKt
import androidx.tracing.Trace
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthorityRegistry
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.core.util.GenerateUtils
import java.math.BigDecimal

class LocalTableOrderRepository {

    companion object {

        /**
         * Checks a requested split against the stored order group and prepares the mutation
         * that replaces the group with the split orders.
         */
        @JvmStatic
        fun saveSplitOrdersLambda(
            shopToken: ShopDataScopeToken,
            inputs: List<SplitOrderMutationInput>,
            repo: LocalTableOrderRepository,
            deskId: Long?,
            ctx: OrderMutationCommitContext,
            settingToken: Long,
            operator: String,
            summary: (List<OrderGoodsItemEntity>, List<OrderPackageItemEntity>, Int, String?) -> OrderSettlementSummary,
            receiptHandshakeAt: String,
            scopeToken: ShopDataScopeToken,
            mutation: PreparedMutationRows
        ): PreparedLocalMutation {
            // The caller's shop scope and the mutation's scope must be the same shop; otherwise
            // this fails with IllegalArgumentException before anything is read.
            require(scopeToken == shopToken)

            // New orders (null orderId) contribute no lines. Every requested line id must come
            // from one of the existing orders listed.
            val modifiedKeyValues = inputs.mapNotNull { it.orderId }
            val currentItems = repo.orderGoodsItemDao.getByOrderIds(modifiedKeyValues)
            // Any stored line without an id aborts the split here.
            val currentItemMap = currentItems.associateBy { requireNotNull(it.id) }

            val currentPackages = repo.orderPackageItemDao.getByOrderIds(modifiedKeyValues)
            val currentPackageMap = currentPackages.associateBy { requireNotNull(it.id) }

            // Existing orders must still be at the revision the split was based on.
            val updateInputs = inputs.filter { it.orderId != null }
            for (input in updateInputs) {
                val sourceOrder = requireNotNull(
                    repo.orderInfoDao.getByIdForShop(requireNotNull(input.orderId), settingToken)
                )
                // A stored revision of null counts as 0. A null base revision is always rejected.
                val latestRevision = sourceOrder.revision ?: 0
                val baseRevision = input.baseRevision
                require(baseRevision != null && latestRevision == baseRevision) {
                    "拆单订单基线已变化 orderId=${input.orderId}"
                }
            }

            // A line id not found among those orders throws IllegalArgumentException.
            val groups = inputs.map { input ->
                val items = input.goodsItemIds.map { id ->
                    currentItemMap[id] ?: throw IllegalArgumentException("拆单菜品不存在 id=$id")
                }
                val packageItems = input.packageItemIds.map { id ->
                    currentPackageMap[id] ?: throw IllegalArgumentException("拆单套餐不存在 id=$id")
                }
                SplitOrderSaveRequest(input.orderId, items, packageItems, input.retainPrimaryOrder)
            }
            if (deskId != null) {
                requireNotNull(repo.deskInfoDao.getById(deskId, settingToken))
            }

            // New orders without any line are dropped.
            val activeGroups = groups.filter {
                // Existing orders are kept even when empty, so they can be voided below.
                it.orderId != null || it.items.isNotEmpty() || it.packageItems.isNotEmpty()
            }

            // Exactly one group may be the retained primary order; zero or two is rejected.
            require(activeGroups.count { it.retainPrimaryOrder } == 1) { "拆单必须保留一张原主订单" }

            val orderIds = activeGroups.mapNotNull { it.orderId }
            // Because of this check, uniqueOrderIds below holds the same ids as orderIds.
            require(orderIds.distinct().size == orderIds.size) { "拆单订单数据重复" }

            val uniqueOrderIds = orderIds.distinct()
            val producingGroups = activeGroups.count { it.items.isNotEmpty() || it.packageItems.isNotEmpty() }

            // Merging several existing orders into one is also accepted.
            val readjustProcess = uniqueOrderIds.size > 1 && producingGroups == 1
            require(producingGroups >= 2 || readjustProcess) { "请至少拆分为两个订单" }

            val orderMap = repo.loadScopedOrderEntities(uniqueOrderIds)
                .mapNotNull { entity -> entity.id?.let { it to entity } }
                .toMap()
            val finalGroups = uniqueOrderIds.associateWith { id ->
                orderMap[id] ?: throw IllegalStateException("拆单订单不存在：$id")
            }

            val originalGroup = activeGroups.single { it.retainPrimaryOrder }
            require(originalGroup.items.isNotEmpty() || originalGroup.packageItems.isNotEmpty()) {
                "原主订单至少保留一个菜品或套餐"
            }

            // The retained group must be an existing order. A new group marked as retained fails
            // here.
            val primaryOrder = originalGroup.orderId?.let { finalGroups[it] }
                ?: throw IllegalStateException("原主订单不存在")
            val orderId = primaryOrder.id ?: throw IllegalStateException("原主订单缺少主键")
            val mainOrderRecordId = primaryOrder.deskRecordId
            // The commit context must target this same primary order at the revision it was read
            // at.
            require(orderId == ctx.orderId && (primaryOrder.revision ?: 0) == ctx.baseOrderRevision)
            require(mainOrderRecordId == ctx.expectedDeskRecordId) { "拆单开桌记录已变化" }

            // The desk passed in must agree with the record's desk. A record without a desk, or no
            // record at all, requires no desk.
            val mainOrderRecord: DeskRecordEntity?
            if (mainOrderRecordId != null) {
                mainOrderRecord = repo.deskRecordDao.getById(mainOrderRecordId)
                    ?: throw IllegalStateException("桌台记录不存在")
                if (mainOrderRecord.deskId != null) {
                    require(deskId != null) { "桌台订单缺少桌台信息，请刷新后重试" }
                    require(mainOrderRecord.deskId == deskId) { "订单桌台已变化，请刷新后重试" }
                } else {
                    require(deskId == null) { "无桌台订单的桌台信息异常，请刷新后重试" }
                }
            } else {
                require(deskId == null) { "无桌台订单的桌台信息异常，请刷新后重试" }
                mainOrderRecord = null
            }

            repo.requireSplitOrderGroupEligible(primaryOrder, settingToken)
            // The order group is every order under the desk record except those closed without
            // settlement. With no desk record, the group is only the primary order.
            val deskOrderIds = if (mainOrderRecordId != null) {
                repo.orderInfoDao.getByDeskRecordId(mainOrderRecordId, settingToken)
                    .filterNot { isClosedWithoutSettlement(it) }
                    .map { requireNotNull(it.id) }
                    .toSet()
            } else {
                setOf(orderId)
            }
            // The request must list exactly the current group, no more and no fewer. A concurrent
            // open or close of an order on the same record therefore rejects the split.
            require(uniqueOrderIds.toSet() == deskOrderIds) { "拆单订单组已变化，请刷新后重试" }
            require(mainOrderRecord == null || mainOrderRecord.orderId == orderId) { "拆单主订单已变化" }

            // Every group is summarised with the record's full diner count, at least 1. Summaries
            // are index-aligned with activeGroups.
            val summaries = activeGroups.map { request ->
                val dinerNumber = mainOrderRecord?.dinerNumber?.coerceAtLeast(1) ?: 1
                summary(request.items, request.packageItems, dinerNumber, primaryOrder.orderType)
            }

            finalGroups.values.forEach { entity ->
                require(entity.deskRecordId == mainOrderRecordId) {
                    if (mainOrderRecordId == null) "只能拆分同一无桌台订单组中的订单" else "只能拆分同一桌台记录下的订单"
                }
            }

            val orderGoodsItems = repo.orderGoodsItemDao.getByOrderIds(uniqueOrderIds)
            val maintenanceItemIds = orderGoodsItems.mapNotNull { it.id }.toSet()
            val requestedItems = activeGroups.flatMap { it.items }
            val splitItemIds = requestedItems.mapNotNull { it.id }
            // Every goods line needs an id and may appear in only one group.
            require(splitItemIds.size == requestedItems.size && splitItemIds.distinct().size == splitItemIds.size) {
                "拆单菜品数据重复或缺少主键"
            }
            // Goods lines must be split completely. A line left out or added since the last read
            // rejects the request.
            require(splitItemIds.toSet() == maintenanceItemIds) { "拆单菜品已变化，请刷新后重试" }

            // Refunded lines stay on the retained order.
            val maintenanceLockedItems = orderGoodsItems
                .filter { DpKt.isRefundedSplitLocked(it) }
                .mapNotNull { it.id }
                .toSet()
            val maintenanceGroup = originalGroup.items.mapNotNull { it.id }.toSet()
            // Refund-locked goods lines may only sit in the retained group.
            require(maintenanceGroup.containsAll(maintenanceLockedItems)) { "退菜明细必须保留在第一张订单" }

            val lockedItemIds = activeGroups.filterNot { it.retainPrimaryOrder }
                .flatMap { it.items }
                .mapNotNull { it.id }
            require(lockedItemIds.none { it in maintenanceLockedItems }) { "退菜明细不能参与拆单" }

            val orderPackageItems = repo.orderPackageItemDao.getByOrderIds(uniqueOrderIds)
            val maintenancePackageIds = orderPackageItems.mapNotNull { it.id }.toSet()
            val requestedPackages = activeGroups.flatMap { it.packageItems }
            val splitPackageIds = requestedPackages.mapNotNull { it.id }
            require(
                splitPackageIds.size == requestedPackages.size &&
                    splitPackageIds.distinct().size == splitPackageIds.size
            ) {
                "拆单套餐数据重复或缺少主键"
            }
            // Package lines follow the same full-coverage rule as goods lines.
            require(splitPackageIds.toSet() == maintenancePackageIds) { "拆单套餐已变化，请刷新后重试" }

            val lockedPackages = orderPackageItems
                .filter { DpKt.isRefundedSplitLocked(it) }
                .mapNotNull { it.id }
                .toSet()
            val retainedPackages = originalGroup.packageItems.mapNotNull { it.id }.toSet()
            // Refund-locked packages may only sit in the retained group.
            require(retainedPackages.containsAll(lockedPackages)) { "退菜套餐必须保留在第一张订单" }

            val movedPackages = activeGroups.filterNot { it.retainPrimaryOrder }
                .flatMap { it.packageItems }
                .mapNotNull { it.id }
            require(movedPackages.none { it in lockedPackages }) { "退菜套餐不能参与拆单" }

            // Orders that hold at least one line that is not refund-locked.
            val createdGroups = activeGroups.filter { request ->
                request.items.any { !maintenanceLockedItems.contains(it.id) } ||
                    request.packageItems.any { !lockedPackages.contains(it.id) }
            }
            require(createdGroups.size >= 2 || readjustProcess) { "请至少拆分为两个订单" }
            // The retained order must keep at least one line that is not refund-locked.
            require(createdGroups.any { it.retainPrimaryOrder }) { "原主订单至少保留一个可拆菜品或套餐" }

            val timestamp = CoreTimeManager.currentUtcDateTime()
            // Index-aligned with activeGroups: existing orders keep their id, new groups get a
            // fresh id.
            val targetOrderIds = activeGroups.map { it.orderId ?: GenerateUtils.generateOrderId(repo.deviceSn) }
            val currentItemById = orderGoodsItems.associateBy { requireNotNull(it.id) }
            val currentPackageById = orderPackageItems.associateBy { requireNotNull(it.id) }
            // Snapshot of each existing order before the change. It must match the lines read
            // above exactly, or the split fails with IllegalStateException.
            val maintenanceBundles = uniqueOrderIds.map {
                KdsStateStore.load(repo.database, finalGroups.getValue(it), scopeToken).before
            }
            check(
                maintenanceBundles.flatMap { it.items }.associateBy { it.id } == currentItemById &&
                    maintenanceBundles.flatMap { it.packageItems }.associateBy { it.id } == currentPackageById
            ) { "拆单菜品基线已变化" }

            val orderTargets = mutableMapOf<Long, OrderInfoEntity>()
            val detailTargets = mutableMapOf<Long, List<OrderInfoDetailEntity>>()
            val batchTargets = mutableMapOf<Long, List<OrderGoodsItemEntity>>()
            val packageTargets = mutableMapOf<Long, List<OrderPackageItemEntity>>()
            val insertedFees = mutableMapOf<Long, OrderPreparedFeeRecords>()

            // The primary order and every group order are read again and checked against the desk
            // record just before building rows.
            val latestPrimaryOrder = repo.orderInfoDao.getByIdForShop(orderId, settingToken)
                ?: throw IllegalStateException("原主订单不存在")
            require(latestPrimaryOrder.deskRecordId == mainOrderRecordId) { "订单桌台已变化，请刷新后重试" }
            repo.requireSplitOrderGroupEligible(latestPrimaryOrder, settingToken)
            for (id in uniqueOrderIds) {
                val order = repo.orderInfoDao.getByIdForShop(id, settingToken)
                    ?: throw IllegalStateException("拆单订单不存在：$id")
                require(order.deskRecordId == mainOrderRecordId) { "只能拆分同一桌台记录下的订单" }
            }

            val orderDetails = repo.orderInfoDetailDao.getByOrderIds(settingToken, uniqueOrderIds)
            // Maps each target order to the set of source batch detail ids its lines come from. A
            // line without a detail id throws.
            val attributionSets = activeGroups.mapIndexed { index, request ->
                val detailIds = request.items.map { currentItemById.getValue(requireNotNull(it.id)).detailId } +
                    request.packageItems.map { currentPackageById.getValue(requireNotNull(it.id)).detailId }
                targetOrderIds[index] to detailIds.map {
                    it ?: throw IllegalArgumentException("拆单菜品缺少批次编号")
                }.toSet()
            }.toMap()
            // The result is keyed by target order id, then by source detail id, giving the new
            // batch detail for that target. The lambda supplies ids for the new detail rows.
            val detailBatches = TableInfoKt.planSplitOrderBatches(settingToken, orderDetails, attributionSets) {
                GenerateUtils.generateId()
            }

            activeGroups.forEachIndexed { index, request ->
                val targetOrderId = targetOrderIds[index]
                val sourceOrder = request.orderId?.let { finalGroups[it] }
                val updatedOrder = sourceOrder ?: primaryOrder
                val groupSummary = summaries.getOrNull(index)
                // Only an existing order may end up with no lines; it is voided with every amount
                // zeroed and its revision bumped. An empty new order is rejected.
                if (request.items.isEmpty() && request.packageItems.isEmpty()) {
                    // An existing order left without lines is voided.
                    checkNotNull(sourceOrder) { "新拆订单不能为空" }
                    val zero = BigDecimal.ZERO
                    orderTargets[targetOrderId] = sourceOrder.copy(
                        takeNo = if (deskId == null) sourceOrder.takeNo else null,
                        orderStatus = OrderLifecycleStatus.VOID.storageValue,
                        originalAmount = zero,
                        goodsAmount = zero,
                        payableAmount = zero,
                        eraseAmount = zero,
                        changeAmount = zero,
                        actualAmount = zero,
                        payType = sourceOrder.payType,
                        cancelReason = receiptHandshakeAt,
                        totalDueAmount = zero,
                        revision = EdgeToEdgeBase.nextOrderRevision(sourceOrder.revision),
                        updateBy = operator,
                        updateTime = timestamp,
                        additionalFeeAmount = zero,
                        taxAmount = zero,
                        discountedAmount = zero,
                        pendingSync = true
                    )
                } else {
                    // New orders copy the primary order as a template, including its order type.
                    // An unknown type throws.
                    val orderType = KdsStateStore.orderTypeFromValue(updatedOrder.orderType)
                        ?: throw IllegalArgumentException(
                            "拆单源订单类型无效 orderId=${updatedOrder.id} orderType=${updatedOrder.orderType.orEmpty()}"
                        )
                    // Only orders without a desk get a take number: a non-blank existing one is
                    // kept, otherwise one is generated.
                    val takeNo = if (deskId == null) {
                        sourceOrder?.takeNo?.trim()?.takeIf { it.isNotEmpty() }
                            ?: GenerateUtils.generateTakeNo(orderType, targetOrderId)
                    } else {
                        null
                    }
                    val batchDetails = detailBatches.getValue(targetOrderId)

                    // Fallback totals used only when a group has no summary. Goods use the
                    // original line amount for originalAmount and the line amount for goodsAmount.
                    val originalGoodsAmount = request.items.fold(BigDecimal.valueOf(0L)) { sum, item ->
                        sum.add(KdsStateStore.originalLineAmount(item))
                    }
                    val originalPackageAmount = request.packageItems.fold(BigDecimal.valueOf(0L)) { sum, item ->
                        sum.add(orderPackageAmount(item))
                    }
                    val originalAmount = CoreMoneyFormatter.round(originalGoodsAmount.add(originalPackageAmount))
                    val goodsAmount = request.items.fold(BigDecimal.valueOf(0L)) { sum, item ->
                        sum.add(KdsStateStore.lineAmount(item))
                    }
                    val packageAmount = request.packageItems.fold(BigDecimal.valueOf(0L)) { sum, item ->
                        sum.add(orderPackageAmount(item))
                    }
                    val amount = CoreMoneyFormatter.round(goodsAmount.add(packageAmount))

                    val resolvedOriginalAmount = groupSummary?.originalAmount ?: originalAmount
                    val discountedGoodsAmount =
                        if (groupSummary != null) DpKt.getDiscountedGoodsAmount(groupSummary) else amount
                    val totalDueAmount = groupSummary?.totalDueAmount ?: amount

                    // The meal end time is only kept when every line has been served.
                    val allServed = request.items.all {
                        KdsStateStore.fromStorageValue(it.kdsProcess) == OrderGoodsKdsProcess.COMPLETED
                    } && request.packageItems.all { it.serveMeal == true }
                    val mealEndTime = if (allServed) {
                        (request.items.mapNotNull { it.mealEndTime } +
                            request.packageItems.mapNotNull { it.mealEndTime }).maxOrNull()
                    } else {
                        null
                    }

                    // Existing orders keep their serial number; new orders get a fresh one.
                    val orderSn = sourceOrder?.orderSn ?: GenerateUtils.generateOrderSn()
                    val zero = BigDecimal.ZERO
                    val eraseAmount = groupSummary?.eraseAmount ?: zero
                    val actualPaidAmount = if (groupSummary != null) {
                        // The amount paid is derived from the summary's received amount and the
                        // source order's change. New orders use zero change.
                        KdsStateStore.actualPaidAmount(groupSummary.receivedAmount, sourceOrder?.changeAmount ?: zero)
                    } else {
                        zero
                    }
                    val orderDiscountAmount = groupSummary?.orderDiscountAmount ?: zero
                    val serviceFeeAmount = groupSummary?.serviceFeeAmount
                    val payType = sourceOrder?.payType
                    val revision = EdgeToEdgeBase.nextOrderRevision(sourceOrder?.revision)
                    val createBy = sourceOrder?.createBy ?: operator
                    val createTime = sourceOrder?.createTime ?: timestamp
                    val additionalFeeAmount = groupSummary?.additionalFeeAmount ?: zero
                    val taxAmount = groupSummary?.taxAmount ?: zero
                    val discountedAmount = groupSummary?.discountedAmount ?: amount

                    // Every non-empty group is reset to INIT, with change zeroed and the desk
                    // record of the primary order.
                    orderTargets[targetOrderId] = updatedOrder.copy(
                        id = targetOrderId,
                        orderSn = orderSn,
                        takeNo = takeNo,
                        orderType = orderType.apiValue,
                        orderStatus = OrderLifecycleStatus.INIT.storageValue,
                        originalAmount = resolvedOriginalAmount,
                        goodsAmount = discountedGoodsAmount,
                        payableAmount = totalDueAmount,
                        eraseAmount = eraseAmount,
                        changeAmount = zero,
                        actualAmount = actualPaidAmount,
                        orderDiscountAmount = orderDiscountAmount,
                        serviceFeeAmount = serviceFeeAmount,
                        mealEndTime = mealEndTime,
                        payType = payType,
                        deskRecordId = mainOrderRecordId,
                        totalDueAmount = totalDueAmount,
                        revision = revision,
                        createBy = createBy,
                        createTime = createTime,
                        updateBy = operator,
                        updateTime = timestamp,
                        additionalFeeAmount = additionalFeeAmount,
                        taxAmount = taxAmount,
                        discountedAmount = discountedAmount,
                        pendingSync = true
                    )
                    if (groupSummary != null) {
                        // Tax and additional-fee rows are prepared only for groups with a summary.
                        insertedFees[targetOrderId] = repo.prepareSettlementFeeRecords(
                            targetOrderId, updatedOrder.deptId, groupSummary, timestamp, operator
                        )
                    }
                    detailTargets[targetOrderId] = batchDetails.values.toList()
                    // Each line is moved to its target order and repointed at that target's new
                    // batch detail.
                    batchTargets[targetOrderId] = request.items.map { item ->
                        val sourceDetailId = requireNotNull(currentItemById.getValue(requireNotNull(item.id)).detailId)
                        item.copy(
                            detailId = batchDetails.getValue(sourceDetailId).id,
                            orderId = targetOrderId,
                            updateBy = operator,
                            updateTime = timestamp
                        )
                    }
                    packageTargets[targetOrderId] = request.packageItems.map { item ->
                        val sourceDetailId =
                            requireNotNull(currentPackageById.getValue(requireNotNull(item.id)).detailId)
                        item.copy(
                            detailId = batchDetails.getValue(sourceDetailId).id,
                            orderId = targetOrderId,
                            updateBy = operator,
                            updateTime = timestamp
                        )
                    }
                }
            }

            // The desk record is repointed only when the record may be updated. The retained group
            // always carries the primary order's id, so the record keeps pointing at the same
            // order.
            val updatedRecord =
                if (mainOrderRecord != null && Trace.canUpdateRecord(repo.database, mainOrderRecord, settingToken)) {
                    mainOrderRecord.copy(
                        orderId = targetOrderIds[activeGroups.indexOf(originalGroup)],
                        pendingSync = true,
                        orderStatus = OrderLifecycleStatus.INIT.storageValue,
                        deskStatus = "DINING",
                        updateBy = operator,
                        updateTime = timestamp
                    )
                } else {
                    mainOrderRecord
                }

            // The process record is built from the primary order as it will be after the split.
            val processRecord = repo.buildOrderProcess(
                scopeToken,
                mainOrderRecordId,
                OrderProcessType.SPLIT_ORDER,
                "CASHIER",
                null,
                timestamp,
                orderId,
                context = ctx,
                order = orderTargets.getValue(orderId)
            )

            val bundlesByOrderId = maintenanceBundles.associateBy { it.order.id }
            // Payments are carried only for existing orders; new orders start with none.
            val syncBundles = targetOrderIds.map { targetOrderId ->
                val order = orderTargets.getValue(targetOrderId)
                // Split orders inherit the flow config of the primary order when they have none.
                val orderFlowConfig = (bundlesByOrderId[targetOrderId]?.orderFlowConfig
                    ?: bundlesByOrderId[orderId]?.orderFlowConfig)
                    ?.copy(orderId = targetOrderId)
                OrderSyncBundle(
                    order,
                    updatedRecord,
                    detailTargets[targetOrderId] ?: emptyList(),
                    batchTargets[targetOrderId] ?: emptyList(),
                    packageTargets[targetOrderId] ?: emptyList(),
                    bundlesByOrderId[targetOrderId]?.payments ?: emptyList(),
                    taxes = insertedFees[targetOrderId]?.taxes ?: emptyList(),
                    additionalFees = insertedFees[targetOrderId]?.additional ?: emptyList(),
                    orderFlowConfig = orderFlowConfig
                )
            }

            val syncPayload = CursorUtil.prepare(
                mutation, scopeToken, maintenanceBundles, syncBundles, mainOrderRecord, updatedRecord, processRecord,
                localSn()
            )
            // Inventory rows are written only when the host provider reports true. A voided order
            // contributes no lines.
            if (OrderSyncBridge.isHostProvider?.invoke() == true) {
                for (bundle in syncBundles) {
                    val bundleOrderId = requireNotNull(bundle.order.id)
                    val inventoryRow = WindowCompat.row(
                        settingToken,
                        bundleOrderId,
                        repo.buildInventoryDeltas(bundle.items, bundle.packageItems, emptyList(), emptyList(), scopeToken)
                    )
                    KdsStateStore.put(mutation, inventoryRow, repo.database.coreKeyValueDao().getByKey(inventoryRow.key))
                }
            }

            // The receipt reports the primary order's new revision and all target ids, voided ones
            // included.
            val primaryRevision = requireNotNull(orderTargets.getValue(orderId).revision)
            KdsStateStore.prepareReceipt(
                repo.database,
                mutation,
                scopeToken,
                ctx,
                OrderMutationCommitResult(ctx.commandId, orderId, primaryRevision, orderIds = targetOrderIds)
            )
            // The write authority is checked again right before the plan is built.
            GoodsInventoryWriteAuthorityRegistry.requireCurrent(ctx.writeAuthority)
            val plan = mutation.build()
            // Voided orders are left out of the changed orders returned.
            val changedOrders = syncBundles.map { it.order }
                .filter { it.orderStatus != OrderLifecycleStatus.VOID.storageValue }
            return PreparedLocalMutation(plan, syncPayload, changedOrders)
        }
    }
}
