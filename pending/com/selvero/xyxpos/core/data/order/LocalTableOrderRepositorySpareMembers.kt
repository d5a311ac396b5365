/*
 * Spare copy: members of LocalTableOrderRepository written against the order API of another
 * product version (commit-context revisions, resource commit writers, the settlement, revocation
 * and save bodies saveOrderLocked/saveQuickOrderLocked/appendItemsUnderLock/persistSettlement/
 * applyPaymentRevocation/applyOrderRevocation, the sync journal of held orders, split orders).
 * Nothing in this build calls them; the mutation entry points that would (OrderCloseMutation,
 * SettleOrderMutation, CreateTableOrderMutation ...) are not reached either. Kept as they were.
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

/**
 * The members use database, DAO and device fields under the names a LocalTableOrderRepository
 * exposes, and the companion receives such a repository as its repo argument.
 */
private class LocalTableOrderRepositorySpareMembers {
    /**
     * Authority is resolved from the token and context before the order write lock is taken, so a
     * refused caller never holds the lock. The lock is keyed by the token's shop id and the
     * requested shopId. appendItemsUnderLock then receives the token, every input and the
     * authority.
     */
    fun appendItems(
        orderId: Long?,
        shopId: Long,
        items: List<OrderGoodsItemEntity>,
        packageItems: List<OrderPackageItemEntity>,
        source: String,
        settlementSummary: OrderSettlementSummary?,
        allowPosRounding: Boolean,
        expectedShopToken: ShopDataScopeToken,
        expectedClientSeq: Long?,
        expectedControlPointId: String?,
        context: OrderMutationCommitContext?
    ): OrderAppendItemsCommit {
        val authority = requireFormalMutationAuthority(expectedShopToken, context)
        return withOrderWriteLock(
            expectedShopToken.shopId,
            shopId
        ) {
            appendItemsUnderLock(
                expectedShopToken,
                orderId,
                shopId,
                items,
                packageItems,
                source,
                settlementSummary,
                allowPosRounding,
                expectedClientSeq,
                expectedControlPointId,
                context,
                authority
            )
        }
    }
    /**
     * Moves an order into a closing status, or confirms it is already there, and returns false
     * when the order is missing or the close is refused. The order is read first, and the desk
     * outcome is worked out from the other orders on the same desk record. One runPrepared block
     * then writes the order snapshot, its stock movements, the desk lifecycle facts and the
     * pending-clear mark. Sync notification and the automatic table-clear policy follow after that
     * block.
     */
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
        // Without an explicit scope the current one is captured, and it must still match before
        // anything is read.
        val scopeToken = scope ?: ShopDataScope.captureToken()
        ShopDataScope.requireUnchanged(scopeToken)
        val formalInventoryWriteAuthority = requireFormalMutationAuthority(scopeToken, commitContext)
        val normalizedReason = KdsStateStore.normalizeReason(reason)
        val entity = loadScopedOrderEntity(orderId) ?: return false
        // Throws IllegalArgumentException when the context names another order or was built on
        // another revision; a stored null revision counts as 0.
        require(commitContext.orderId == orderId && commitContext.baseOrderRevision == (entity.revision ?: 0))

        val currentStatus = OrderLifecycleStatus.requireFromStorageValue(entity.orderStatus)
        // Repeating a close on an order already in that status still writes the terminal mark with
        // the context's revision and commit id, then reports success. No stock, payment or desk
        // facts are written in this branch.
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

        // A refund is refused for orders already closed as REFUSE, CANCEL or VOID; any other
        // current status may be refunded. The cancel check runs only for non-refund closes flagged
        // as cancel requests.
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
        // Other orders of the same desk record, excluding this one and orders closed without
        // settlement; an order without a desk record has none.
        val relatedDeskOrders = entity.deskRecordId?.let {
            orderInfoDao.getByDeskRecordId(it, currentShopId())
        }.orEmpty().filterNot { it.id == orderId || it.isClosedWithoutSettlement() }
        // Prefer a remaining order that is not settled yet, otherwise take any remaining one.
        val relatedOrder = relatedDeskOrders.firstOrNull {
            OrderLifecycleStatus.requireFromStorageValue(it.orderStatus) != OrderLifecycleStatus.SETTLE
        } ?: relatedDeskOrders.firstOrNull()
        // The desk outcome is null, and no desk facts are written, when nothing else is on the
        // record. If the chosen order is settled, every remaining order is settled, and the desk
        // becomes TO_BE_CLEANED. It becomes EMPTY instead when neither the order nor its desk
        // record has a desk id. Otherwise it is DINING when hasRemainingActiveOrderItems finds
        // items outside this order, else USING. Example: closing order A with a desk id while B on
        // the same record is SETTLE gives TO_BE_CLEANED.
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
        // shouldMarkDeskPendingClear is the inverse of keepDeskState and decides whether the
        // pending-clear mark is written below.
        val closeRequest = OrderCloseRequest(
            orderId = orderId,
            operatorId = scopeToken.shopId,
            closeType = status.storageValue,
            reason = normalizedReason,
            shouldMarkDeskPendingClear = !keepDeskState,
        )
        val orderPayments = orderPaymentDao.getByOrderId(orderId, scopeToken.shopId)
        // Financial facts are flagged for the block only when some paid payment is not accepted by
        // Trace.allowsOfflineReversal.
        val hasNonReversiblePaidPayment = orderPayments.any { record ->
            record.isPaidRecord() && !Trace.allowsOfflineReversal(record)
        }

        database.runPrepared(
            scope = scopeToken,
            includesFinancialFacts = hasNonReversiblePaidPayment,
            includesInventoryFacts = false,
        ) {
            // Pending payment is cleared to "0" and the revision moves to the context's next
            // revision. The cancel reason is replaced only for CANCEL, and the refund reason, time
            // and audit status only for RETURN. Other closes keep the stored values.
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
            // The save is conditioned on the context's base revision, and
            // requireOrderMutationApplied checks its outcome before any stock is written.
            orderInfoDao.saveSnapshotIfRevision(
                entity = finalizedEntity,
                baseRevision = commitContext.baseOrderRevision,
            ).requireOrderMutationApplied()
            // Stock movements cover every goods and package line of the order, using the context's
            // resource and supply versions as expectations. Each returned update is applied
            // through applyGoodsStockUpdate inside the same block.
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
            // Desk facts are written only when a desk outcome was found, and a clean time is set
            // only for EMPTY.
            if (deskStatus != null) {
                deskRecordAccountingFactWriter.writeLifecycleFacts(
                    shopId = scopeToken.shopId,
                    deskFlowStatus = deskStatus.storageValue,
                    cleanAt = if (deskStatus == DeskLifecycleStatus.EMPTY) now else null,
                    updatedAt = now,
                )
            }
            // Base and next revision are both the new snapshot revision. This mark must therefore
            // run after the snapshot save, and it does not bump the revision again.
            if (closeRequest.shouldMarkDeskPendingClear) {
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
        // Runs after runPrepared returns. When the desk record is now TO_BE_CLEANED, the
        // table-clear policy starts asynchronously. A missing application context throws
        // IllegalStateException at that point, after the close was written.
        OrderSyncBridge.notifyOrderChanged(database, scopeToken, orderId)
        val deskRecordId = entity.deskRecordId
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
    /**
     * Creates a dine-in order through saveOrder with stock deduction required, pendingUseStock
     * false and no formal inventory authorization, and returns the entity it gives back.
     */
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
    /**
     * Arguments go to saveQuickOrder by position, so their order must follow the callee's
     * parameter list; the last four are fixed as null, false, null and false.
     */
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
    /**
     * Rebuilds the financial part of an order's last commit and applies it to the local order
     * store, all in one transaction. The order, its last commit id and the matching commit fact
     * are loaded first. Item rows, the source order row, the fact normalizer and the payment batch
     * are then built in that order, because each step feeds the next. The extended bundle is
     * applied without queueing a sync task.
     */
    fun completeCommittedFinancialSnapshot(
        bundle: OrderSyncBundle,
        token: ShopDataScopeToken,
    ): OrderSyncBundle {
        ShopDataScope.requireUnchanged(token)
        val orderId = requireNotNull(bundle.order.id)
        val completedBundle = database.runInTransaction(
            Callable {
                val currentOrder = orderInfoDao.getByIdForShop(orderId, token.shopId)
                // A missing order or a blank last commit id fails with IllegalArgumentException
                // before anything is written.
                require(currentOrder != null)
                val lastCommitId = currentOrder.lastCommitId?.takeIf { it.isNotBlank() }
                require(lastCommitId != null)
                // The commit fact must belong to the bundle's update series, match its commit
                // type, include the order and still be at INTERMEDIATE_WRITE_STATUS. Any mismatch
                // makes requireNotNull throw IllegalArgumentException.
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
                // Only item rows, payment ledgers, the countable refund amount and the normalizer
                // are replaced; every other bundle field passes on as received.
                val financialBundle = bundle.copy(
                    orderItems = businessItemRows,
                    paymentLedgers = paymentProjection.reportRows,
                    countableRefundAddedAmount = paymentProjection.countableRefundAddedAmount,
                    completedFinancialFactNormalizer = completedNormalizer,
                )
                val syncService: OrderSyncApplicationService = orderSyncApplicationService
                // The task id embeds the last commit id, so commit c-17 gives
                // financial-completion:c-17.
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
        // Checked again after the transaction, so the bundle is returned only if the shop scope
        // did not change while it ran.
        ShopDataScope.requireUnchanged(token)
        return completedBundle
    }
    /**
     * 功能：完成订单结算持久化。
     * 输入参数：orderId 订单主键；requireTableClear 结算后是否执行清台策略；enteredChangeAmount 手工输入的找零金额，为空时沿用订单现有找零；mutationContext 必须为本订单的 COMPLETE_SETTLEMENT 变更上下文。
     * 输出参数：Boolean=true 表示结算成功或订单此前已完结。
     * 函数作用：校验支付流水、金额映射、有效菜品、订单状态与收款是否足额后，在单事务内写入结算数据，并通知同步、清台与审批队列。
     */
    internal fun completeOrderSettlement(
        orderId: Long,
        requireTableClear: Boolean,
        items: OrderCurrentPricingItems,
        summary: OrderSettlementSummary,
        amountsByPaymentId: Map<Long, BigDecimal>,
        enteredChangeAmount: BigDecimal?,
        mutationContext: OrderMutationCommitContext,
        identity: OrderSettlementIdentity,
    ): Boolean {
        // Captured once at entry and passed to the authority check and to each runPrepared call
        // below.
        val scopeToken = ShopDataScope.captureToken()
        require(
            mutationContext.type == OrderMutationType.COMPLETE_SETTLEMENT &&
                mutationContext.orderId == orderId,
        )
        requireFormalMutationAuthority(
            scopeToken = scopeToken,
            operation = mutationContext,
        )
        // Any received row without a positive payment id rejects the settlement before the order
        // is read.
        val currentPaymentRows = summary.receivedRows.orEmpty()
        if (currentPaymentRows.any { it.paymentId == null || it.paymentId <= 0L }) {
            return false
        }
        // Computed here but acted on only after the local helper is declared. A non-positive
        // payment id key or a negative amount rejects the call, while a zero amount passes.
        // Example: {12 to 0.00} passes, and {12 to -0.01} returns false.
        val invalidPaymentAmount = amountsByPaymentId.any { (paymentId, amount) ->
            paymentId <= 0L || amount.signum() < 0
        }
        // Answers a retried settlement of an order that is already settled. It stores a success
        // response with the ALREADY_SETTLED code for the request id, logs a warning, runs the
        // post-settlement table-clear policy when requested, and returns true.
        fun alreadySettledResponse(entity: OrderInfoEntity): Boolean {
            runPrepared(
                database = database,
                scopeToken = scopeToken,
                onConflictReturnResponse = false,
            ) { deferredState ->
                deferredState.addResponse(
                    requestId = mutationContext.requestId,
                    success = true,
                    errorCode = OrderMutationErrorCode.ALREADY_SETTLED.name,
                    entity = entity,
                )
            }
            CoreLogger.w("mDeskClear", "结算跳过：订单已完结 orderId=$orderId")
            if (requireTableClear) {
                AutoTableClearCoordinator.applyPostSettlementPolicyAsync(
                    context = CoreDatabaseManager.applicationContext
                        ?: throw IllegalStateException("CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)"),
                    database = database,
                    orderId = orderId,
                    scopeToken = scopeToken,
                )
            }
            return true
        }
        if (invalidPaymentAmount) {
            return false
        }
        val currentOrderEntity = loadScopedOrderEntity(orderId) ?: return false
        // The raw storage value is compared here, before the lifecycle status is parsed further
        // down.
        if (currentOrderEntity.orderStatus == "SETTLE") {
            return alreadySettledResponse(currentOrderEntity)
        }
        val shopId = currentShopId()
        // 套餐项只在没有有效普通菜品时才查询
        val hasActiveItems = orderGoodsItemDao.getByOrderId(orderId, shopId).any { goods ->
            (goods.quantity ?: BigDecimal.ZERO) > BigDecimal.ZERO
        } || orderPackageItemDao.getByOrderId(orderId, shopId).any { packageItem ->
            (packageItem.quantity ?: 0) > 0
        }
        // Null quantities count as zero, so an order whose lines were all reduced to zero cannot
        // be settled.
        if (!hasActiveItems) {
            CoreLogger.w("mDeskClear", "结算拒绝：订单不存在有效菜品 orderId=$orderId")
            return false
        }
        val totalDueAmount = summary.totalDueAmount
        val lifecycleStatus = OrderLifecycleStatus.requireFromStorageValue(currentOrderEntity.orderStatus)
        val payableMoneyContext = fromOrder(currentOrderEntity)
        // The due amount is converted with the order's own decimal places and calculation setting,
        // so zero here means zero at that order's currency precision.
        val payableMinor = CoreMoneyFormatter.toMinorUnit(
            totalDueAmount,
            payableMoneyContext.decimalPlaces,
            payableMoneyContext.calculation,
        )
        // 未支付但应收为 0 的初始订单也允许直接结算
        val isZeroPayableInit = lifecycleStatus == OrderLifecycleStatus.INIT && payableMinor == 0L
        // Only orders in PAY may settle, plus INIT orders whose payable is zero in minor units. An
        // INIT order owing 5.00 is refused and logged.
        if (currentOrderEntity.orderStatus !in setOf("PAY") && !isZeroPayableInit) {
            CoreLogger.w(
                "mDeskClear",
                "结算跳过：订单状态不允许结算 orderId=$orderId status=${currentOrderEntity.orderStatus} payable=$totalDueAmount",
            )
            return false
        }
        // The net paid amount comes from every payment record of the order, summarized against the
        // due amount with PAYMENT_AMOUNT_EPSILON.
        val paymentSummary = OrderPaymentSummaryPolicy.summarize(
            orderPaymentDao.getByOrderId(orderId),
            totalDueAmount,
            PAYMENT_AMOUNT_EPSILON,
        )
        val normalizedNetPaidAmount = paymentSummary.netPaidAmount
        // A manually entered change takes precedence; otherwise the stored change is used, with a
        // negative stored value raised to 0.
        val currentDisplayChangeAmount = enteredChangeAmount
            ?: (currentOrderEntity.changeAmount ?: BigDecimal.ZERO).max(BigDecimal.ZERO)
        val changeMoneyContext = fromOrder(currentOrderEntity)
        // 找零必须非负、不超过实收，且不能含有超出币种精度的小数
        val normalizedChangeAmount = currentDisplayChangeAmount
            .takeIf { it >= BigDecimal.ZERO && it <= normalizedNetPaidAmount.max(BigDecimal.ZERO) }
            ?.let { amount ->
                changeMoneyContext.fromMinorUnit(
                    CoreMoneyFormatter.toMinorUnit(
                        amount,
                        changeMoneyContext.decimalPlaces,
                        changeMoneyContext.calculation,
                    ),
                )
            }
            ?.takeIf { amount -> currentDisplayChangeAmount.compareTo(amount) == 0 }
        // A change that fails the checks rejects the call. For example, a net paid amount of 50.00
        // with an entered change of 60.00 exceeds what was paid and is refused.
        if (normalizedChangeAmount == null) {
            return false
        }
        // Two decisions are computed, but only the second gates the call; the first is used only
        // in the log line. The gating one replaces an entered change with 0 but keeps a stored
        // change, and PAYMENT_DUE there returns false.
        val checkoutDecision = XLog.resolve(
            totalDueAmount,
            normalizedNetPaidAmount,
            normalizedChangeAmount,
            fromOrder(currentOrderEntity),
        )
        val dueCheckDecision = XLog.resolve(
            totalDueAmount,
            normalizedNetPaidAmount,
            if (enteredChangeAmount != null) BigDecimal.ZERO else normalizedChangeAmount,
            fromOrder(currentOrderEntity),
        )
        if (dueCheckDecision.status == CheckoutAmountStatus.PAYMENT_DUE) {
            CoreLogger.w(
                "mDeskClear",
                "结算拒绝：收款不足 orderId=$orderId status=${checkoutDecision.status} balanceMinor=${checkoutDecision.balanceMinor} " +
                    "paidAmount=$normalizedNetPaidAmount payableAmount=$totalDueAmount enteredChangeAmount=$enteredChangeAmount confirmedChangeAmount=$normalizedChangeAmount",
            )
            return false
        }
        val now = CoreTimeManager.currentUtcDateTime()
        val flowConfig = database.orderFlowConfigDao().getById(orderId, shopId)
        // An auto-settle request needs a flow config with autoSettle true on an order that is not
        // receptionPay; a missing config refuses it. Manual settles skip this test.
        if (identity.autoSettle && !(flowConfig?.autoSettle == true && currentOrderEntity.receptionPay != true)) {
            return false
        }
        // The order's own trimmed device serial is preferred, then the repository's; an empty
        // result becomes null.
        val settleDeviceSn = currentOrderEntity.deviceSn?.trim()?.takeIf { it.isNotEmpty() }
            ?: deviceSn.trim().takeIf { it.isNotEmpty() }
        val deskRecordId = currentOrderEntity.deskRecordId
        val settleDeskRecord = deskRecordId?.let { recordId ->
            deskRecordDao.getById(recordId)
        }
        val deskOrders = deskRecordId?.let { recordId ->
            WindowCompat.resolve(orderInfoDao.getByDeskRecordId(recordId, currentShopId()))
        }
        // The first other order on the desk that is neither closed without settlement nor settled;
        // null when there is none or the order has no desk record.
        val otherActiveOrder = (deskOrders ?: emptyList()).firstOrNull { candidate ->
            candidate.id != orderId &&
                !candidate.isClosedWithoutSettlement() &&
                OrderLifecycleStatus.requireFromStorageValue(candidate.orderStatus) != OrderLifecycleStatus.SETTLE
        }
        val hasNoOtherValidOrders = otherActiveOrder == null
        // The desk status is set only while another active order remains: DINING when items
        // outside this order remain, else USING. With no other active order it stays null, and
        // hasNoOtherValidOrders is true.
        val deskStatus = if (deskRecordId != null && otherActiveOrder != null) {
            if (hasRemainingActiveOrderItems(deskRecordId, currentShopId(), setOf(orderId))) {
                DeskLifecycleStatus.DINING
            } else {
                DeskLifecycleStatus.USING
            }
        } else {
            null
        }
        CoreLogger.i(
            "mDeskClear",
            "结算完成开始 orderId=$orderId requireTableClear=$requireTableClear " +
                "recordId=${settleDeskRecord?.id} deskId=${settleDeskRecord?.deskId} recordStatus=${settleDeskRecord?.deskFlowStatus}",
        )
        var approveQueueIds: List<Long> = emptyList()
        // isH5 requires all four conditions: auto settle, source H5, a scan-ordered order, and an
        // order type of TAKE_OUT or NO_TABLE_IN. It only switches on event publishing after
        // commit.
        val isH5 = identity.autoSettle &&
            identity.settleSource == "H5" &&
            ShopScanConfigSource.fromValue(currentOrderEntity.orderSource) == ShopScanConfigSource.SCAN &&
            OrderType.fromValue(currentOrderEntity.orderType) in setOf(
                OrderType.TAKE_OUT,
                OrderType.NO_TABLE_IN,
            )
        // approveQueueIds is assigned inside the block and read after it returns, so it stays
        // empty if persistSettlement does not run.
        runPrepared(database, scopeToken, false, publishEventAfterCommit = isH5) { deferredState ->
            approveQueueIds = persistSettlement(
                deferredState,
                scopeToken,
                mutationContext,
                currentOrderEntity,
                items,
                identity,
                orderId,
                shopId,
                now,
                settleDeskRecord,
                hasNoOtherValidOrders,
                deskStatus,
                otherActiveOrder,
                paymentSummary,
                summary,
                normalizedNetPaidAmount,
                normalizedChangeAmount,
                settleDeviceSn,
                deskRecordId,
                amountsByPaymentId,
            )
        }
        // On the host provider, pending H5 settlement notifications are sent in the queue's own
        // scope; this call does not wait for them.
        if (OrderSyncBridge.isHostProvider?.invoke() == true) {
            H5OrderSettlementNotificationQueue.scope.launch {
                H5OrderSettlementNotificationQueue.sendPending()
            }
        }
        // The table-clear policy runs only after persistence. A missing application context throws
        // here after the settlement was already written.
        if (requireTableClear) {
            AutoTableClearCoordinator.applyPostSettlementPolicyAsync(
                context = CoreDatabaseManager.applicationContext
                    ?: throw IllegalStateException("CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)"),
                database = database,
                orderId = orderId,
                scopeToken = scopeToken,
            )
        }
        // Approval queue entries returned by persistSettlement are removed only after it has
        // finished.
        for (queueId in approveQueueIds) {
            OrderApproveQueueManager.remove(queueId)
        }
        OrderSyncBridge.notifyOrderChanged(database, scopeToken, orderId)
        CoreLogger.i("orderSync", "结算落库 orderId=$orderId deskRecordId=$deskRecordId requireTableClear=$requireTableClear " +
            "discountAmount=${summary.discountAmount} eraseAmount=${summary.eraseAmount} " +
            "taxAmount=${summary.taxAmount} additionalFeeAmount=${summary.additionalFeeAmount} " +
            "serviceFeeAmount=${summary.serviceFeeAmount} goodsIncome=${summary.discountedAmount} totalDueAmount=${summary.totalDueAmount} " +
            "taxDetailCount=${summary.taxFeeDetails.size} additionalDetailCount=${summary.additionalFeeDetails.size}")
        return true
    }
    /**
     * Deletes the hold order with the given id, and its linked order, in one transaction per id.
     * It then advances order revisions and reports inventory changes for the orders it changed.
     */
    fun deleteHoldOrder(holdId: Long?) {
        // The captured scope token, named shopId, serves as the scope of every step and, through
        // shopId.shopId, as the journal's department.
        val shopId = ShopDataScope.captureToken()
        // Only a device in LOCAL_AUTHORITY mode may delete; any other mode throws
        // IllegalStateException before authority is resolved.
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
        try {
            // 挂单删除逐个单号提交，允许部分成功；交易版本只覆盖本轮实际删除成功的单。
            requestedHoldIds.forEach { requestedHoldId ->
                val candidateHoldId = requestedHoldId!!
                try {
                    var holdOrderDeleted = false
                    var deletedOrderId: Long? = null
                    // The transaction runs only while the shop scope is unchanged. It yields null
                    // when no hold order with this id exists for the shop, which counts as nothing
                    // deleted rather than a failure.
                    ShopDataScope.withUnchanged(shopId) {
                        val orderId = runTransactionWithResult(database) {
                            val depositOrder = holdOrderDao.getById(candidateHoldId, shopId) ?: return@runTransactionWithResult null
                            val orderInfo = depositOrder.orderId?.let { orderInfoDao.getById(it, shopId) }
                            // When the linked order is missing or already deleted, only the hold
                            // order is marked deleted and journaled, and sale orders are cleared.
                            // Its order id is reported as changed only when the hold order has an
                            // id.
                            val order = orderInfo?.takeIf { !it.isCurrentlyDeleted } ?: run {
                                depositOrder.isDeleted = DeletionFlag.DELETED
                                depositOrder.deletedAt = ShopDataScope.currentTimestamp()
                                depositOrder.deletedDeviceSn = deviceSn.ifBlank { "local" }
                                holdOrderDao.updateRows(depositOrder)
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
                            // Otherwise the order's lifecycle is updated with inventory effect
                            // SKIP, and exactly one updated row is required; any other count
                            // throws IllegalArgumentException.
                            orderInfo.pendingInventoryEffect = PendingInventoryEffect.SKIP
                            require(
                                orderInfoDao.updateLifecycleIfMatch(
                                    order = orderInfo,
                                    expectedRevision = assertOrderMutationAllowed(shopId, orderInfo),
                                    updatedDeviceSn = deviceSn.ifBlank { "local" },
                                    updatedAt = ShopDataScope.currentTimestamp(),
                                ) == 1,
                            ) { "订单状态已变化，请重进后重试" }
                            // The hold order deletion, journal entry and sale-order clearing
                            // repeat the steps of the branch above, but only after the order
                            // update succeeded.
                            depositOrder.isDeleted = DeletionFlag.DELETED
                            depositOrder.deletedAt = ShopDataScope.currentTimestamp()
                            depositOrder.deletedDeviceSn = deviceSn.ifBlank { "local" }
                            holdOrderDao.updateRows(depositOrder)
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
                        deletedOrderId = orderId
                    }
                    // An id is recorded only after its transaction returned a non-null order id,
                    // so a failed id never reaches the notifications.
                    if (holdOrderDeleted) {
                        changedOrderIds.add(requireNotNull(deletedOrderId))
                    }
                } catch (throwable: CancellationException) {
                    throw throwable
                } catch (throwable: Exception) {
                    // Other exceptions are collected and logged, and the loop goes on with the
                    // next id.
                    failures.add(throwable)
                    CoreLogger.e(TAG, "删除挂单失败 shopId=${shopId.shopId} holdId=$candidateHoldId", throwable)
                }
            }
        } catch (throwable: Throwable) {
            // Anything escaping the per-id handling is held here until the notifications below
            // have run. That includes a cancellation or the NullPointerException from a null
            // holdId.
            commitFailure = throwable
        }
        // Orders already deleted are still announced before the failure is rethrown. Each
        // notification is wrapped in runCatching, so its own error is logged and does not replace
        // the original throwable.
        commitFailure?.let { throwable ->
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
            throw throwable
        }
        // Normal completion sends the same two notifications for every changed order.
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
        // After logging, per-id failures surface as the first throwable, with any others attached
        // as suppressed exceptions.
        if (failures.isNotEmpty()) {
            throw failures.first().apply {
                failures.drop(1).forEach(::addSuppressed)
            }
        }
    }
    /** 撤回订单上的一笔已完成支付；支付记录已冲正时只处理订单，未成功或不属于该订单的记录不予撤回。 */
    fun revokeCompletedPayment(
        orderId: Long,
        paymentId: Long,
        reason: String?,
        context: OrderMutationCommitContext,
        hasSecondaryManagerAuthorization: Boolean
    ): Boolean {
        val shopDataScopeToken = ShopDataScope.captureToken()
        requireFormalMutationAuthority(shopDataScopeToken, context)
        require(
            context.type == OrderMutationType.REVOKE_PAYMENT &&
                context.orderId == orderId
        )
        val normalizedReason = KdsStateStore.normalizeReason(reason)
        val order = loadScopedOrderEntity(orderId) ?: return false
        // The context must be built on the order's current revision, with null counted as 0, and
        // for the same desk record; otherwise IllegalArgumentException is thrown.
        require(context.baseOrderRevision == (order.revision ?: 0).toInt())
        require(context.expectedDeskRecordId == order.deskRecordId)
        val lifecycleStatus = OrderLifecycleStatus.requireFromStorageValue(order.orderStatus)
        // Orders in a terminal status cannot have payments revoked; the call returns false.
        if (lifecycleStatus in OrderLifecycleStatus.terminalStatuses) {
            return false
        }
        // The payment is looked up in the current shop, and a missing one returns false.
        val payment = orderPaymentDao.getById(paymentId, ShopDataScope.requireCurrentShopId()) ?: return false
        val paymentOrderId = payment.orderId
        val paymentStatus = payment.payStatus
        if (paymentOrderId != order.id) return false
        // This member-refund check runs before the reversed-status test, so it applies to already
        // reversed payments too.
        payment.requireOriginalMemberRefund(hasSecondaryManagerAuthorization)
        val status = PayStatus.fromValue(paymentStatus)
        if (status != null && status.isReversed()) {
            runPrepared(database, shopDataScopeToken) {
                applyOrderRevocation(shopDataScopeToken, order, context, orderId)
            }
            return true
        }
        if (!isPaidRecord(payment)) {
            CoreLogger.w("mDeskClear", "撤回支付拒绝：原记录未成功 orderId=$orderId paymentId=$paymentId status=$paymentStatus")
            return false
        }
        val paymentType = PaymentChannelCode.fromValue(payment.payType)
        // Cash and member payments may be revoked without secondary manager authorization. Any
        // other channel, including an unknown pay type, needs it or fails with
        // IllegalStateException carrying MANUAL_REFUND_CONFIRMATION_REQUIRED.
        check(
            paymentType in setOf(PaymentChannelCode.CASH, PaymentChannelCode.MEMBER_PAY) ||
                hasSecondaryManagerAuthorization
        ) {
            "MANUAL_REFUND_CONFIRMATION_REQUIRED"
        }
        // Payments that do not allow offline reversal ask runPrepared for offline jobs.
        val shouldAttemptUpstream = !payment.allowsOfflineReversal()
        // A context without an operator id throws IllegalArgumentException; a blank operator name
        // becomes null.
        val operatorId = context.processOperatorId
            ?: throw IllegalArgumentException("退款缺少实际员工身份")
        val operatorName = context.processOperatorName?.trim()?.ifBlank { null }
        val reversedAt = CoreTimeManager.currentUtcDateTime()
        // These holders let applyPaymentRevocation pass the refunded amount, the remaining amount
        // and the dispatch need out of the block; they start at zero and false.
        val remainingRef = Ref.ObjectRef<BigDecimal>().apply { element = BigDecimal.ZERO }
        val refundedRef = Ref.ObjectRef<BigDecimal>().apply { element = BigDecimal.ZERO }
        val remoteDispatchRequired = Ref.BooleanRef()
        runPrepared(database, shopDataScopeToken, requiresOfflineJobs = shouldAttemptUpstream) {
            applyPaymentRevocation(
                shopDataScopeToken = shopDataScopeToken,
                context = context,
                order = order,
                hasSecondaryManagerAuthorization = hasSecondaryManagerAuthorization,
                paymentId = paymentId,
                remainingRef = remainingRef,
                refundedRef = refundedRef,
                operatorId = operatorId,
                operatorName = operatorName,
                reversedAt = reversedAt,
                normalizedReason = normalizedReason,
                orderId = orderId,
                remoteDispatchRequired = remoteDispatchRequired
            )
        }
        // Without a remote dispatch the call succeeds without notifying sync or writing the refund
        // log line.
        if (!remoteDispatchRequired.element) return true
        // A notification failure is logged and not rethrown, since the revocation is already
        // written; the call still returns true.
        val syncResult = runCatching {
            OrderSyncBridge.notifyOrderChanged(
                database = database,
                shopToken = shopDataScopeToken,
                orderId = orderId
            )
        }
        syncResult.exceptionOrNull()?.let { throwable ->
            CoreLogger.e(
                "mDeskClear",
                "支付撤回已提交但订单通知失败 orderId=$orderId paymentId=$paymentId shopId=${order.deptId}",
                throwable
            )
        }
        CoreLogger.i(
            "orderSync",
            "退单退款写入 orderId=$orderId paymentId=$paymentId refundAmount=${refundedRef.element} remainingAmount=${remainingRef.element}"
        )
        return true
    }
    fun saveOrder(
        orderId: Long,
        items: List<OrderItem>,
        packageItems: List<OrderItem> = emptyList(),
        expectedDeptId: Long? = null,
        orderSource: String,
        orderType: String,
        expectedStatus: String? = null,
        expectedRevision: Long? = null,
        thirdOrderNo: String? = null,
        keepCartWhitelist: Boolean = false,
        settlementSummary: OrderSettlementSummary? = null,
        preserveCashierLabel: Boolean = false,
        expectedShopToken: ShopDataScopeToken,
        orderAmountSnapshot: Long? = null,
        traceId: String? = null,
        writeContext: OrderMutationCommitContext
    ): OrderInfoEntity? {
        // Write authority is checked before the lock is taken. The lock is keyed on the shop of
        // the expected token.
        val writeAuthority = requireFormalMutationAuthority(expectedShopToken, writeContext)
        // Arguments go to saveOrderLocked by position, in an order that differs from this method's
        // parameters: expectedDeptId follows keepCartWhitelist, and the authority comes last. Any
        // change must follow the callee's parameter list.
        return withOrderWriteLock(
            expectedShopToken.shopId,
            expectedShopToken.shopId
        ) { saveOrderLocked(orderId, items, packageItems, orderSource, orderType, expectedStatus, expectedRevision, thirdOrderNo, keepCartWhitelist, expectedDeptId, settlementSummary, preserveCashierLabel, expectedShopToken, orderAmountSnapshot, traceId, writeContext, writeAuthority) }
    }
    fun saveQuickOrder(
        items: List<OrderItem>,
        packageItems: List<OrderItem> = emptyList(),
        existingOrderId: Long? = null,
        orderSource: String,
        orderType: String,
        deskId: Long? = null,
        deskRecordId: Long? = null,
        deskName: String? = null,
        thirdOrderNo: String? = null,
        orderPickupNumber: Int = 0,
        settlementSummary: OrderSettlementSummary? = null,
        memberId: Long? = null,
        expectedShopToken: ShopDataScopeToken,
        orderAmountSnapshot: Long? = null,
        traceId: String? = null,
        selfOrderApproval: DeferredSelfOrderApproval? = null,
        preserveCashierLabel: Boolean = false,
        writeContext: OrderMutationCommitContext,
        hasSecondaryManagerAuthorization: Boolean
    ): OrderInfoEntity? {
        // Authority is checked before locking. The lock is keyed on the shop of the expected
        // token.
        val writeAuthority = requireFormalMutationAuthority(expectedShopToken, writeContext)
        // Passed by position, with writeAuthority last after hasSecondaryManagerAuthorization.
        return withOrderWriteLock(
            expectedShopToken.shopId,
            expectedShopToken.shopId
        ) { saveQuickOrderLocked(items, packageItems, existingOrderId, orderSource, orderType, deskId, deskRecordId, deskName, thirdOrderNo, orderPickupNumber, settlementSummary, memberId, expectedShopToken, orderAmountSnapshot, traceId, selfOrderApproval, preserveCashierLabel, writeContext, hasSecondaryManagerAuthorization, writeAuthority) }
    }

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
        ): PreparedLocalMutation<*> {
            // Both tokens must be the same, so a split prepared under one scope cannot be applied
            // under another.
            require(scopeToken == shopToken)

            // Only inputs that name an existing order contribute ids; new orders have a null
            // orderId.
            val modifiedKeyValues = inputs.mapNotNull { it.orderId }
            val currentItems = repo.orderGoodsItemDao.getByOrderIds(orderIds = modifiedKeyValues)
            // Rows without an id make requireNotNull throw here, before any request is checked.
            val currentItemMap = currentItems.associateBy { requireNotNull(it.id) }

            val currentPackages = repo.orderPackageItemDao.getByOrderIds(orderIds = modifiedKeyValues)
            val currentPackageMap = currentPackages.associateBy { requireNotNull(it.id) }

            // Existing orders must still be at the revision the split was based on.
            val updateInputs = inputs.filter { it.orderId != null }
            // Each named order must exist in the shop given by settingToken. Its stored revision,
            // with null counted as 0, must equal the input's baseRevision. Stored 5 against base
            // 4, or a null base, fails.
            for (input in updateInputs) {
                val sourceOrder = requireNotNull(
                    repo.orderInfoDao.getByIdForShop(requireNotNull(input.orderId), settingToken)
                )
                val latestRevision = sourceOrder.revision ?: 0
                val baseRevision = input.baseRevision
                require(baseRevision != null && latestRevision == baseRevision) {
                    "拆单订单基线已变化 orderId=${input.orderId}"
                }
            }

            // Requested ids are resolved against the current rows; an id that is not a current
            // line of the named orders throws IllegalArgumentException.
            val groups = inputs.map { input ->
                val items = input.goodsItemIds.map { id ->
                    currentItemMap[id] ?: throw IllegalArgumentException("拆单菜品不存在 id=$id")
                }
                val packageItems = input.packageItemIds.map { id ->
                    currentPackageMap[id] ?: throw IllegalArgumentException("拆单套餐不存在 id=$id")
                }
                SplitOrderSaveRequest(input.orderId, ArrayList(items), ArrayList(packageItems), input.retainPrimaryOrder)
            }
            // A given desk must exist in the shop.
            if (deskId != null) {
                requireNotNull(repo.deskInfoDao.getById(deskId, settingToken))
            }

            // New orders without any line are dropped.
            val activeGroups = groups.filter {
                it.orderId != null || it.items.isNotEmpty() || it.packageItems.isNotEmpty()
            }

            // Exactly one remaining group must be marked to keep the primary order.
            require(activeGroups.count { it.retainPrimaryOrder } == 1) { "拆单必须保留一张原主订单" }

            val orderIds = activeGroups.mapNotNull { it.orderId }
            // The same order may not appear in two groups.
            require(orderIds.distinct().size == orderIds.size) { "拆单订单数据重复" }

            val uniqueOrderIds = orderIds.distinct()
            val producingGroups = activeGroups.count { it.items.isNotEmpty() || it.packageItems.isNotEmpty() }

            // Merging several existing orders into one is also accepted.
            val readjustProcess = uniqueOrderIds.size > 1 && producingGroups == 1
            // A real split needs at least two groups with lines. Orders 1 and 2 sent as one group
            // holding every line plus an empty group for order 2 give two order ids and one
            // producing group. That counts as a merge and passes. Order 1 alone with all its lines
            // in one group fails.
            require(producingGroups >= 2 || readjustProcess) { "请至少拆分为两个订单" }

            val orderMap = repo.loadScopedOrderEntities(uniqueOrderIds)
                .mapNotNull { entity -> entity.id?.let { it to entity } }
                .toMap()
            // Every named order must load in scope, otherwise IllegalStateException is thrown.
            val finalGroups = uniqueOrderIds.associateWith { id ->
                orderMap[id] ?: throw IllegalStateException("拆单订单不存在：$id")
            }

            val originalGroup = activeGroups.single { it.retainPrimaryOrder }
            require(originalGroup.items.isNotEmpty() || originalGroup.packageItems.isNotEmpty()) {
                "原主订单至少保留一个菜品或套餐"
            }

            // The retained group must name an existing order. That order must be the context's
            // order, at the context's base revision, with the expected desk record.
            val primaryOrder = originalGroup.orderId?.let { finalGroups[it] }
                ?: throw IllegalStateException("原主订单不存在")
            val orderId = primaryOrder.id ?: throw IllegalStateException("原主订单缺少主键")
            val mainOrderRecordId = primaryOrder.deskRecordId
            require(orderId == ctx.orderId && (primaryOrder.revision ?: 0) == ctx.baseOrderRevision)
            require(mainOrderRecordId == ctx.expectedDeskRecordId) { "拆单开桌记录已变化" }

            // A record tied to a desk requires deskId to equal that desk; a record without a desk,
            // or no record at all, requires deskId to be null. Example: a record on desk 9 passes
            // with deskId 9 and fails with null or 10.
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
            // The split must cover exactly the open orders of the desk record, or only the primary
            // order when there is no record. A record with open orders 1, 2 and 3 fails for a
            // request naming only 1 and 2.
            val deskOrderIds = if (mainOrderRecordId != null) {
                repo.orderInfoDao.getByDeskRecordId(mainOrderRecordId, settingToken)
                    .filterNot { it.isClosedWithoutSettlement() }
                    .map { requireNotNull(it.id) }
                    .toSet()
            } else {
                setOf(orderId)
            }
            require(uniqueOrderIds.toSet() == deskOrderIds) { "拆单订单组已变化，请刷新后重试" }
            // The desk record must still point at the primary order.
            require(mainOrderRecord == null || mainOrderRecord.orderId == orderId) { "拆单主订单已变化" }

            val summaries = activeGroups.map { request ->
                val dinerNumber = mainOrderRecord?.dinerNumber?.coerceAtLeast(1) ?: 1
                summary(request.items, request.packageItems, dinerNumber, primaryOrder.orderType)
            }

            // Every named order must belong to the primary order's desk record.
            finalGroups.values.forEach { entity ->
                require(entity.deskRecordId == mainOrderRecordId) {
                    if (mainOrderRecordId == null) "只能拆分同一无桌台订单组中的订单" else "只能拆分同一桌台记录下的订单"
                }
            }

            val orderGoodsItems = repo.orderGoodsItemDao.getByOrderIds(orderIds = uniqueOrderIds)
            val maintenanceItemIds = orderGoodsItems.mapNotNull { it.id }.toSet()
            val requestedItems = activeGroups.flatMap { it.items }
            val splitItemIds = requestedItems.mapNotNull { it.id }
            // Every requested line must have an id and appear once. Together the lines must equal
            // exactly the lines of the named orders, so none is left out or added.
            require(splitItemIds.size == requestedItems.size && splitItemIds.distinct().size == splitItemIds.size) {
                "拆单菜品数据重复或缺少主键"
            }
            require(splitItemIds.toSet() == maintenanceItemIds) { "拆单菜品已变化，请刷新后重试" }

            // Refunded lines stay on the retained order.
            val maintenanceLockedItems = orderGoodsItems
                .filter { DpKt.isRefundedSplitLocked(it) }
                .mapNotNull { it.id }
                .toSet()
            val maintenanceGroup = originalGroup.items.mapNotNull { it.id }.toSet()
            // Refund-locked lines, as judged by DpKt.isRefundedSplitLocked, must all stay in the
            // retained group and may not appear in any other group.
            require(maintenanceGroup.containsAll(maintenanceLockedItems)) { "退菜明细必须保留在第一张订单" }

            val lockedItemIds = activeGroups.filterNot { it.retainPrimaryOrder }
                .flatMap { it.items }
                .mapNotNull { it.id }
            require(lockedItemIds.none { it in maintenanceLockedItems }) { "退菜明细不能参与拆单" }

            val orderPackageItems = repo.orderPackageItemDao.getByOrderIds(orderIds = uniqueOrderIds)
            val maintenancePackageIds = orderPackageItems.mapNotNull { it.id }.toSet()
            val requestedPackages = activeGroups.flatMap { it.packageItems }
            val splitPackageIds = requestedPackages.mapNotNull { it.id }
            require(
                splitPackageIds.size == requestedPackages.size &&
                    splitPackageIds.distinct().size == splitPackageIds.size
            ) {
                "拆单套餐数据重复或缺少主键"
            }
            // Package lines follow the same rules: each present once, none added, and
            // refund-locked ones kept on the retained order.
            require(splitPackageIds.toSet() == maintenancePackageIds) { "拆单套餐已变化，请刷新后重试" }

            val lockedPackages = orderPackageItems
                .filter { DpKt.isRefundedSplitLocked(it) }
                .mapNotNull { it.id }
                .toSet()
            val retainedPackages = originalGroup.packageItems.mapNotNull { it.id }.toSet()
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
            // Counting only groups with at least one line that is not refund-locked, there must be
            // two or more unless merging, and the retained group must be among them. A retained
            // group holding only refunded lines fails.
            require(createdGroups.size >= 2 || readjustProcess) { "请至少拆分为两个订单" }
            require(createdGroups.any { it.retainPrimaryOrder }) { "原主订单至少保留一个可拆菜品或套餐" }

            val timestamp = CoreTimeManager.currentUtcDateTime()
            // Existing orders keep their ids; each new group gets an id generated from the
            // repository's device serial.
            val targetOrderIds = activeGroups.map { it.orderId ?: GenerateUtils.generateOrderId(repo.deviceSn) }
            val currentItemById = orderGoodsItems.associateBy { requireNotNull(it.id) }
            val currentPackageById = orderPackageItems.associateBy { requireNotNull(it.id) }
            // The before state of each order is loaded through KdsStateStore and must match the
            // lines just read from the DAOs, otherwise IllegalStateException is thrown.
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

            // The primary order and every named order are read again, and their desk record and
            // eligibility are checked once more before targets are built.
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
            // Maps each target order to the set of detail ids its lines come from; a line without
            // a detailId throws. planSplitOrderBatches turns these sets into new batches per
            // target, generating ids with GenerateUtils.generateId. Those batches are later looked
            // up by source detail id.
            val attributionSets = activeGroups.mapIndexed { index, request ->
                val detailIds = request.items.map { currentItemById.getValue(requireNotNull(it.id)).detailId } +
                    request.packageItems.map { currentPackageById.getValue(requireNotNull(it.id)).detailId }
                targetOrderIds[index] to detailIds.map {
                    it ?: throw IllegalArgumentException("拆单菜品缺少批次编号")
                }.toSet()
            }.toMap()
            val detailBatches = planSplitOrderBatches(settingToken, orderDetails, attributionSets) {
                GenerateUtils.generateId()
            }

            activeGroups.forEachIndexed { index, request ->
                val targetOrderId = targetOrderIds[index]
                val sourceOrder = request.orderId?.let { finalGroups[it] }
                val updatedOrder = sourceOrder ?: primaryOrder
                // summaries holds one entry per active group in the same order, so a summary is
                // found for every index.
                val groupSummary = summaries.getOrNull(index)
                if (request.items.isEmpty() && request.packageItems.isEmpty()) {
                    // An existing order left without lines is voided.
                    checkNotNull(sourceOrder) { "新拆订单不能为空" }
                    val zero = BigDecimal.ZERO
                    // The voided order's amounts are zeroed, and it takes receiptHandshakeAt as
                    // its cancel reason and the next revision. Its take number survives only when
                    // there is no desk.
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
                        revision = nextOrderRevision(sourceOrder.revision),
                        updateBy = operator,
                        updateTime = timestamp,
                        additionalFeeAmount = zero,
                        taxAmount = zero,
                        discountedAmount = zero,
                        pendingSync = true
                    )
                } else {
                    val orderType = OrderType.fromValue(updatedOrder.orderType)
                        ?: throw IllegalArgumentException(
                            "拆单源订单类型无效 orderId=${updatedOrder.id} orderType=${updatedOrder.orderType.orEmpty()}"
                        )
                    // Without a desk, the source take number is kept if non-blank, else one is
                    // generated from the order type and target id. Desk orders get no take number.
                    val takeNo = if (deskId == null) {
                        sourceOrder?.takeNo?.trim()?.takeIf { it.isNotEmpty() }
                            ?: GenerateUtils.generateTakeNo(orderType, targetOrderId)
                    } else {
                        null
                    }
                    val batchDetails = detailBatches.getValue(targetOrderId)

                    // The original amount sums each line's original amount plus the package
                    // amounts and is rounded once at the end; the plain amount sums line amounts
                    // instead.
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

                    // Because every group has a summary, its original amount, discounted goods
                    // amount and total due replace the line sums computed above.
                    val resolvedOriginalAmount = groupSummary?.originalAmount ?: originalAmount
                    val discountedGoodsAmount =
                        if (groupSummary != null) DpKt.getDiscountedGoodsAmount(groupSummary) else amount
                    val totalDueAmount = groupSummary?.totalDueAmount ?: amount

                    // The meal end time is only kept when every line has been served.
                    val allServed = request.items.all {
                        KdsStateStore.fromStorageValue(it.kdsProcess) == OrderGoodsKdsProcess.COMPLETED
                    } && request.packageItems.all { it.serveMeal == true }
                    // When every line is served, the latest end time among the goods and package
                    // lines becomes the order's meal end time.
                    val mealEndTime = if (allServed) {
                        (request.items.mapNotNull { it.mealEndTime } +
                            request.packageItems.mapNotNull { it.mealEndTime }).maxOrNull()
                    } else {
                        null
                    }

                    val orderSn = sourceOrder?.orderSn ?: GenerateUtils.generateOrderSn()
                    val zero = BigDecimal.ZERO
                    val eraseAmount = groupSummary?.eraseAmount ?: zero
                    // The paid amount comes from the summary's received amount and the source
                    // order's change, with 0 change for new orders.
                    val actualPaidAmount = if (groupSummary != null) {
                        KdsStateStore.actualPaidAmount(groupSummary.receivedAmount, sourceOrder?.changeAmount ?: zero)
                    } else {
                        zero
                    }
                    val orderDiscountAmount = groupSummary?.orderDiscountAmount ?: zero
                    val serviceFeeAmount = groupSummary?.serviceFeeAmount
                    val payType = sourceOrder?.payType
                    val revision = nextOrderRevision(sourceOrder?.revision)
                    val createBy = sourceOrder?.createBy ?: operator
                    val createTime = sourceOrder?.createTime ?: timestamp
                    val additionalFeeAmount = groupSummary?.additionalFeeAmount ?: zero
                    val taxAmount = groupSummary?.taxAmount ?: zero
                    val discountedAmount = groupSummary?.discountedAmount ?: amount

                    // New orders copy the primary order's fields and existing ones their own. Each
                    // then takes the new id, status INIT, amounts from the summary, the main desk
                    // record and the next revision.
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
                        insertedFees[targetOrderId] = repo.prepareSettlementFeeRecords(
                            targetOrderId, updatedOrder.deptId, groupSummary, timestamp, operator
                        )
                    }
                    detailTargets[targetOrderId] = batchDetails.values.toList()
                    // Each goods line moves to the target order and is re-pointed from its source
                    // detail id to the new batch planned for that target; package lines below
                    // follow the same rule.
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

            // The desk record is repointed to the retained group's target order and set to INIT
            // and DINING only when Trace.canUpdateRecord allows it; otherwise it is kept
            // unchanged.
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
            // One sync bundle is built per target order. Payments come only from that order's own
            // before state, so new orders carry none.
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

            val syncPayload = prepare(
                mutation, scopeToken, maintenanceBundles, syncBundles, mainOrderRecord, updatedRecord, processRecord,
                localSn()
            )
            // On the host provider, an inventory delta row is built from every target order's
            // lines and stored in the mutation next to the key's current value.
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

            // The receipt records the primary order's new revision and every target order id.
            val primaryRevision = requireNotNull(orderTargets.getValue(orderId).revision)
            KdsStateStore.prepareReceipt(
                repo.database,
                mutation,
                scopeToken,
                ctx,
                OrderMutationCommitResult(ctx.commandId, orderId, primaryRevision, orderIds = targetOrderIds)
            )
            // Write authority is checked again just before the plan is built.
            GoodsInventoryWriteAuthorityRegistry.requireCurrent(ctx.writeAuthority)
            val plan = mutation.build()
            // Voided orders are left out of the changed-order list returned with the plan.
            val changedOrders = syncBundles.map { it.order }
                .filter { it.orderStatus != OrderLifecycleStatus.VOID.storageValue }
            return PreparedLocalMutation(plan, syncPayload, changedOrders)
        }
    }
}
