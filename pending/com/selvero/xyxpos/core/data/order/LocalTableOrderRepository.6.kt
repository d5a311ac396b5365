package com.selvero.xyxpos.core.data.order

import androidx.tracing.Trace
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.desk.DeskLifecycleStatus
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.CoreTimeManager
import java.math.BigDecimal
import java.util.concurrent.Callable

class LocalTableOrderRepository {

    /**
     * The order's own status must allow adding dishes before other orders on the same desk record
     * are checked. A missing order or one outside this shop returns false.
     */
    fun canAddDishes(orderId: Long, shopId: Long): Boolean {
        val entity = orderInfoDao.getByIdForShop(orderId, shopId) ?: return false
        val status = OrderLifecycleStatus.requireFromStorageValue(entity.orderStatus)
        if (!status.allowAddDish) return false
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
                lifecycleStatus = OrderLifecycleStatus.requireFromStorageValue(relatedOrder.orderStatus),
                hasActivePaidAmount = paidRecords.sumPaidAfterRefunds() > PAYMENT_AMOUNT_EPSILON,
            )
        }
        if (relatedUnpaidOrders.isEmpty()) return false
        // Settled, refunded or still paid orders on the same desk record block cancellation.
        return relatedUnpaidOrders.none { state ->
            state.lifecycleStatus in setOf(OrderLifecycleStatus.SETTLE, OrderLifecycleStatus.RETURN) ||
                state.hasActivePaidAmount
        }
    }

    fun closeOrder(
        orderId: Long,
        reason: String,
        keepDeskState: Boolean,
        status: OrderLifecycleStatus,
        processType: OrderProcessType,
        remark: String?,
        logPrefix: String,
        isCancelRequest: Boolean,
        refundAuditSnapshot: OrderRefundAuditSnapshot,
        scope: ShopDataScopeToken? = null,
        commitContext: OrderMutationCommitContext,
    ): Boolean {
        // The scope is captured once and checked before any read, so every query and write below
        // uses the same shop.
        val scopeToken = scope ?: ShopDataScope.captureToken()
        ShopDataScope.requireUnchanged(scopeToken)
        val formalInventoryWriteAuthority = requireFormalMutationAuthority(scopeToken, commitContext)
        val normalizedReason = KdsStateStore.normalizeReason(reason)
        val entity = loadScopedOrderEntity(orderId) ?: return false
        // The commit context must belong to this order and start from its stored revision, with a
        // null revision read as 0. A mismatch throws instead of returning false.
        require(commitContext.orderId == orderId && commitContext.baseOrderRevision == (entity.revision ?: 0))

        val currentStatus = OrderLifecycleStatus.requireFromStorageValue(entity.orderStatus)
        // Repeating a close to the same terminal status still writes under the revision check and
        // returns true. Its desk, stock, payment and sync steps are all skipped.
        if (currentStatus == status) {
            database.runPrepared<Unit>(
                scope = scopeToken,
                includesFinancialFacts = false,
                includesInventoryFacts = false,
            ) {
                orderInfoDao.markTerminalForShopIfRevision(
                    id = orderId,
                    shopId = scopeToken.shopId,
                    baseRevision = commitContext.baseOrderRevision,
                    nextRevision = commitContext.nextOrderRevision,
                    status = status.storageValue,
                    resourceVersion = commitContext.orderResourceVersion,
                    updatedAt = CoreTimeManager.currentUtcDateTime(),
                    lastCommitId = commitContext.commitId,
                ).requireOrderMutationApplied()
            }
            CoreLogger.i(
                "mDeskClear",
                "$logPrefix 幂等命中：订单已是目标终态 orderId=$orderId",
            )
            return true
        }

        // A whole-order refund is refused only when the order already ended as REFUSE, CANCEL or
        // VOID. Other current statuses, including SETTLE, may move to RETURN.
        if (status == OrderLifecycleStatus.RETURN) {
            when (currentStatus) {
                OrderLifecycleStatus.REFUSE,
                OrderLifecycleStatus.CANCEL,
                OrderLifecycleStatus.VOID,
                -> {
                    CoreLogger.w("mDeskClear", "整单退款拒绝：订单已进入其它关闭终态 orderId=$orderId")
                    return false
                }

                else -> Unit
            }
        } else if (isCancelRequest && !canCancelOrder(orderId)) {
            CoreLogger.w("mDeskClear", "撤单拒绝：同一开桌记录存在支付中、已支付或已完结订单 orderId=$orderId")
            return false
        }

        val now = CoreTimeManager.currentUtcDateTime()
        val orderGoodsItems = orderGoodsItemDao.getByOrderId(orderId)
        val orderPackageItems = orderPackageItemDao.getByOrderId(orderId)
        // The closing order and orders closed without settlement are excluded, so the desk state
        // reflects only the orders that remain.
        val relatedDeskOrders = entity.deskRecordId?.let {
            orderInfoDao.getByDeskRecordId(it, currentShopId())
        }.orEmpty().filterNot { it.id == orderId || it.isClosedWithoutSettlement() }
        // Prefer a remaining order that is not settled yet, otherwise take any remaining one.
        val relatedOrder = relatedDeskOrders.firstOrNull {
            OrderLifecycleStatus.requireFromStorageValue(it.orderStatus) != OrderLifecycleStatus.SETTLE
        } ?: relatedDeskOrders.firstOrNull()
        // No desk update happens when nothing else remains on the desk record. A settled remaining
        // order leaves the desk TO_BE_CLEANED, or EMPTY when neither the order nor its desk record
        // has a desk id. An unsettled one leaves it DINING if other active items remain, otherwise
        // USING.
        val deskStatus = if (relatedOrder == null || entity.deskRecordId == null) {
            null
        } else if (OrderLifecycleStatus.requireFromStorageValue(relatedOrder.orderStatus) == OrderLifecycleStatus.SETTLE) {
            if (entity.deskId == null) {
                val fallbackDeskRecord = deskRecordDao.getById(entity.deskRecordId)
                when {
                    fallbackDeskRecord?.deskId == null -> DeskLifecycleStatus.EMPTY
                    else -> DeskLifecycleStatus.TO_BE_CLEANED
                }
            } else {
                DeskLifecycleStatus.TO_BE_CLEANED
            }
        } else {
            if (hasRemainingActiveOrderItems(entity.deskRecordId, currentShopId(), setOf(orderId))) {
                DeskLifecycleStatus.DINING
            } else {
                DeskLifecycleStatus.USING
            }
        }
        val closeRequest = OrderCloseRequest(
            orderId = orderId,
            operatorId = scopeToken.shopId,
            closeType = status.storageValue,
            reason = normalizedReason,
            shouldMarkDeskPendingClear = !keepDeskState,
        )
        val orderPayments = orderPaymentDao.getByOrderId(orderId, scopeToken.shopId)
        // The transaction is marked as holding financial facts only when some paid record cannot
        // be reversed offline.
        val hasNonReversiblePaidPayment = orderPayments.any { record ->
            record.isPaidRecord() && !Trace.allowsOfflineReversal(record)
        }

        // The order snapshot, stock movements, desk facts and pending-clear mark are written in
        // one prepared transaction. A failed revision check rolls back all of them.
        database.runPrepared(
            scope = scopeToken,
            includesFinancialFacts = hasNonReversiblePaidPayment,
            includesInventoryFacts = false,
        ) {
            val finalizedEntity = entity.copy(
                orderStatus = status.storageValue,
                pendingPaymentAmount = "0",
                revision = commitContext.nextOrderRevision,
                resourceVersion = commitContext.orderResourceVersion,
                cancelReason = if (status == OrderLifecycleStatus.CANCEL) normalizedReason else entity.cancelReason,
                refundReason = if (status == OrderLifecycleStatus.RETURN) normalizedReason else entity.refundReason,
                refundAt = if (status == OrderLifecycleStatus.RETURN) now else entity.refundAt,
                refundStatus = if (status == OrderLifecycleStatus.RETURN) refundAuditSnapshot.name else entity.refundStatus,
                updatedAt = now,
                syncFlag = false,
                deleted = false,
                lastCommitId = commitContext.commitId,
            )
            orderInfoDao.saveSnapshotIfRevision(
                entity = finalizedEntity,
                baseRevision = commitContext.baseOrderRevision,
            ).requireOrderMutationApplied()
            // Stock movements for all goods and package items are written against the expected
            // inventory and supply versions. Each returned stock update is applied inside the same
            // transaction.
            resourceCommitWriter.writeOrderStockMovementsForCommit(
                orderId = orderId,
                orderNo = finalizedEntity.orderNo,
                shopId = scopeToken.shopId,
                orderGoodsItems = orderGoodsItems,
                orderPackageItems = orderPackageItems,
                affectStockRequired = true,
                resourceScopes = formalInventoryWriteAuthority.changedResourceScopes,
                commitId = commitContext.commitId,
                baseResourceVersion = commitContext.baseOrderResourceVersion,
                nextResourceVersion = commitContext.nextOrderResourceVersion,
                expectedInventoryBundleVersion = commitContext.inventoryBundleVersion,
                expectedGoodsSupplyVersion = commitContext.goodsSupplyVersion,
                expectedPackageSupplyVersion = commitContext.packageSupplyVersion,
                updatedAt = now,
            ).values.forEach(::applyGoodsStockUpdate)
            if (deskStatus != null) {
                deskRecordAccountingFactWriter.writeLifecycleFacts(
                    shopId = scopeToken.shopId,
                    deskFlowStatus = deskStatus.storageValue,
                    cleanAt = if (deskStatus == DeskLifecycleStatus.EMPTY) now else null,
                    updatedAt = now,
                )
            }
            if (closeRequest.shouldMarkDeskPendingClear) {
                // Base and next revision and resource version are equal here, so this mark does
                // not advance the revision set by the snapshot above.
                orderInfoDao.markDeskPendingClearIfRevisionInShop(
                    id = orderId,
                    shopId = scopeToken.shopId,
                    baseRevision = finalizedEntity.revision ?: 0,
                    nextRevision = finalizedEntity.revision ?: 0,
                    baseResourceVersion = finalizedEntity.resourceVersion,
                    nextResourceVersion = finalizedEntity.resourceVersion,
                    updatedAt = now,
                    commitId = finalizedEntity.lastCommitId,
                )
            }
        }
        // Sync is notified only after the transaction has finished.
        OrderSyncBridge.notifyOrderChanged(database, scopeToken, orderId)
        val deskRecordId = entity.deskRecordId
        // The desk record is read back after commit. Only a TO_BE_CLEANED desk starts the
        // asynchronous auto-clear policy.
        if (deskRecordId != null) {
            val deskRecord = deskRecordDao.getById(deskRecordId, scopeToken.shopId)
            if (deskRecord?.deskFlowStatus == "TO_BE_CLEANED") {
                val applicationContext = CoreDatabaseManager.applicationContext
                    ?: throw IllegalStateException("CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)")
                AutoTableClearCoordinator.applyDeskRecordPolicyAsync(
                    applicationContext,
                    database,
                    deskRecordId,
                    scopeToken,
                )
            }
        }
        CoreLogger.i(
            "orderSync",
            "$logPrefix 写入 orderId=$orderId reason=$normalizedReason orderStatus=${status.storageValue}",
        )
        return true
    }

    fun commitApprovedOrderCreation(
        orderId: Long,
        items: List<OrderGoodsItemEntity>,
        packageItems: List<OrderPackageItemEntity>,
        deskRecordId: Long,
        orderSource: String,
        note: String?,
        memberId: Long?,
        extra: String?,
        settlementSummary: OrderSettlementSummary?,
        operatorId: Long,
        deviceTerminalSnapshotJson: String?,
        scope: ShopDataScopeToken?,
    ): OrderInfoEntity {
        // Table orders are always saved as DINE_IN, with stock affected immediately and no pending
        // stock use.
        return saveOrder(
            orderId = orderId,
            orderGoodsItems = items,
            orderPackageItems = packageItems,
            deskRecordId = deskRecordId,
            orderSource = orderSource,
            orderType = "DINE_IN",
            note = note,
            memberId = memberId,
            extra = extra,
            affectStockRequired = true,
            settlementSummary = settlementSummary,
            pendingUseStock = false,
            scope = scope,
            operatorId = operatorId,
            deviceTerminalSnapshotJson = deviceTerminalSnapshotJson,
            formalInventoryWriteAuthorization = null,
        )
    }

    fun commitApprovedQuickOrderCreation(
        items: List<OrderGoodsItemEntity>,
        packageItems: List<OrderPackageItemEntity>,
        orderId: Long,
        orderSource: String,
        orderType: String,
        deskId: Long?,
        deskRecordId: Long?,
        note: String?,
        remark: String?,
        peopleCount: Int,
        settlementSummary: OrderSettlementSummary?,
        memberId: Long?,
        operatorId: Long,
        approvalContextJson: String,
        scope: ShopDataScopeToken?,
    ): OrderInfoEntity {
        return saveQuickOrder(
            items,
            packageItems,
            orderId,
            orderSource,
            orderType,
            deskId,
            deskRecordId,
            note,
            remark,
            peopleCount,
            settlementSummary,
            memberId,
            scope,
            operatorId,
            approvalContextJson,
            null,
            false,
            null,
            false,
        )
    }

    fun completeCommittedFinancialSnapshot(
        bundle: OrderSyncBundle,
        token: ShopDataScopeToken,
    ): OrderSyncBundle {
        ShopDataScope.requireUnchanged(token)
        val orderId = requireNotNull(bundle.order.id)
        // Scope is checked both before and after the transaction. A change in between makes the
        // call throw, even when the transaction committed.
        val completedBundle = database.runInTransaction(
            Callable {
                val currentOrder = orderInfoDao.getByIdForShop(orderId, token.shopId)
                require(currentOrder != null)
                val lastCommitId = currentOrder.lastCommitId?.takeIf { it.isNotBlank() }
                require(lastCommitId != null)
                // The order's last commit must match this bundle's series key and commit type,
                // include the order, and still be at the intermediate write status. Any mismatch
                // throws, and the transaction writes nothing.
                val commitFact = requireNotNull(
                    orderCommitDao.getByCommitIdForShop(lastCommitId, token.shopId)?.takeIf { fact ->
                        fact.seriesKey == bundle.order.updateSeriesKey &&
                            fact.commitType == bundle.commitType.storageValue &&
                            fact.hasOrder &&
                            fact.fulfillmentWriteStatus == INTERMEDIATE_WRITE_STATUS
                    }
                )
                val businessItemRows = resourceCommitWriter.buildSettlementOrderItemRowsForStockDeduction(
                    currentOrder = currentOrder,
                    orderGoods = bundle.orderGoods,
                    orderPackages = bundle.orderPackages,
                    scopeToken = token,
                )
                val sourceOrderRow = buildSettlementSourceOrderRow(
                    order = currentOrder,
                    businessItemRows = businessItemRows,
                    paymentWriteIntent = OrderPaymentWriteIntent.ORDER_CLOSE,
                    revision = currentOrder.revision ?: 0,
                    lastCommitId = lastCommitId,
                )
                val completedNormalizer = doubleEntryCoordinator.createCompletedFinancialFactNormalizer(
                    order = completedSettlementOrderSnapshot(currentOrder, sourceOrderRow),
                    orderGoodsItems = bundle.orderGoods,
                    orderPackageItems = bundle.orderPackages,
                )
                // Payments are appended as a new batch under the existing commit fact. Refund and
                // provider fields are left null because this is a close, not a refund.
                val paymentProjection = settlementPaymentFactWriter.writeAppendOnlyPaymentBatchForCommit(
                    paymentWriteIntent = OrderPaymentWriteIntent.ORDER_CLOSE,
                    orderId = currentOrder.id ?: 0L,
                    orderNo = requireNotNull(currentOrder.orderNo) { "orderNo" },
                    shopId = token.shopId,
                    userId = currentOrder.userID.orEmpty(),
                    workPeriodDate = commitFact.adjustmentDate,
                    shiftId = currentOrder.shiftId ?: 0L,
                    shiftHistoryId = currentOrder.shiftHistoryId,
                    originalPaymentId = null,
                    tenderResults = bundle.payments.map { payment ->
                        SettlementPaymentInput(
                            paymentId = payment.id ?: 0L,
                            paymentStage = OrderPaymentStage.normalize(payment.paymentStage.orEmpty()),
                            paymentScene = OrderPaymentScene.normalize(payment.paymentScene.orEmpty()),
                            mode = requireNotNull(PayModeResolver.resolveCanonical(payment.payMode)) { "tenderMode" },
                            amount = requireNotNull(payment.amount) { "amount" },
                            refundAmount = null,
                            paymentTime = payment.paymentTime,
                            providerResult = null,
                            baseProviderRequestToken = null,
                            baseProviderRequestAt = null,
                        ).withCanonicalPayMode()
                    },
                    orderSyncBundle = bundle,
                    completedFinancialFactNormalizer = completedNormalizer,
                    includsiveHistoricalSnapshotForScopeMigrationOnly = false,
                    sourceOrderRow = sourceOrderRow,
                    commitFact = commitFact,
                )
                val financialBundle = bundle.copy(
                    orderItems = businessItemRows,
                    paymentLedgers = paymentProjection.reportRows,
                    countableRefundAddedAmount = paymentProjection.countableRefundAddedAmount,
                    completedFinancialFactNormalizer = completedNormalizer,
                )
                val syncService: OrderSyncApplicationService = orderSyncApplicationService
                // The bundle is applied for this commit only, without queueing a sync task. The
                // task id is fixed per commit, for example "financial-completion:" followed by the
                // commit id.
                syncService.applyBundleForCommit(
                    source = OrdersRepository.ApplySource.LOCAL_MUTATION,
                    bundle = financialBundle,
                    scope = token,
                    taskId = "financial-completion:$lastCommitId",
                    reason = CoreSyncChangeReason.COMPLETE_FINANCIAL_FACTS,
                    queueSyncTask = false,
                )
                financialBundle
            },
        )
        ShopDataScope.requireUnchanged(token)
        return completedBundle
    }

    companion object {
        /**
         * Net paid amounts at or below this value count as zero, which absorbs rounding leftovers
         * from refunds.
         */
        @JvmField
        val PAYMENT_AMOUNT_EPSILON: BigDecimal = BigDecimal("0.0001")
    }
}
