package com.selvero.xyxpos.core.data.order

import androidx.core.view.WindowCompat
import com.elvishew.xlog.XLog
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.desk.DeskLifecycleStatus
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.core.util.CoreTimeManager
import java.math.BigDecimal
import kotlin.ranges.ClosedDoubleRange
import kotlinx.coroutines.launch

class LocalTableOrderRepository {

    companion object {
        /**
         * Tolerance passed to OrderPaymentSummaryPolicy.summarize when comparing payments with the
         * due amount.
         */
        @JvmField
        val PAYMENT_AMOUNT_EPSILON: BigDecimal = BigDecimal("0.0001")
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
        // The token is captured once so every step and the deferred work use the same shop scope.
        val scopeToken = ShopDataScope.captureToken()
        // Throws IllegalArgumentException when the context belongs to another mutation type or
        // order.
        require(
            mutationContext.type == OrderMutationType.COMPLETE_SETTLEMENT &&
                mutationContext.orderId == orderId,
        )
        requireFormalMutationAuthority(
            scopeToken = scopeToken,
            context = mutationContext,
        )
        val currentPaymentRows = summary.receivedRows.orEmpty()
        // A single payment row with a null or non-positive id rejects the whole settlement.
        if (currentPaymentRows.any { it.paymentId == null || it.paymentId <= 0L }) {
            return false
        }
        val invalidPaymentAmount = amountsByPaymentId.any { (paymentId, amount) ->
            paymentId <= 0L || amount.signum() < 0
        }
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
        // Both payment checks run before the order is loaded, so bad input is rejected even for an
        // order that is already settled.
        if (invalidPaymentAmount) {
            return false
        }
        val currentOrderEntity = loadScopedOrderEntity(orderId) ?: return false
        // Settling an already settled order returns true and records an ALREADY_SETTLED success
        // response, so a repeated request is answered rather than failed. The clear-table policy
        // still runs.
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
        if (!hasActiveItems) {
            CoreLogger.w("mDeskClear", "结算拒绝：订单不存在有效菜品 orderId=$orderId")
            return false
        }
        val totalDueAmount = summary.totalDueAmount
        val lifecycleStatus = OrderLifecycleStatus.requireFromStorageValue(currentOrderEntity.orderStatus)
        val payableMoneyContext = ClosedDoubleRange.fromOrder(currentOrderEntity)
        val payableMinor = CoreMoneyFormatter.toMinorUnit(
            totalDueAmount,
            payableMoneyContext.decimalPlaces,
            payableMoneyContext.calculation,
        )
        // 未支付但应收为 0 的初始订单也允许直接结算
        val isZeroPayableInit = lifecycleStatus == OrderLifecycleStatus.INIT && payableMinor == 0L
        // Only PAY orders may settle, plus INIT orders whose due amount converts to 0 minor units.
        if (currentOrderEntity.orderStatus !in setOf("PAY") && !isZeroPayableInit) {
            CoreLogger.w(
                "mDeskClear",
                "结算跳过：订单状态不允许结算 orderId=$orderId status=${currentOrderEntity.orderStatus} payable=$totalDueAmount",
            )
            return false
        }
        val paymentSummary = OrderPaymentSummaryPolicy.summarize(
            orderPaymentDao.getByOrderId(orderId),
            totalDueAmount,
            PAYMENT_AMOUNT_EPSILON,
        )
        val normalizedNetPaidAmount = paymentSummary.netPaidAmount
        val currentDisplayChangeAmount = enteredChangeAmount
            ?: (currentOrderEntity.changeAmount ?: BigDecimal.ZERO).max(BigDecimal.ZERO)
        val changeMoneyContext = ClosedDoubleRange.fromOrder(currentOrderEntity)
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
        if (normalizedChangeAmount == null) {
            return false
        }
        val checkoutDecision = XLog.resolve(
            totalDueAmount,
            normalizedNetPaidAmount,
            normalizedChangeAmount,
            ClosedDoubleRange.fromOrder(currentOrderEntity),
        )
        // Manually entered change is treated as zero here, so it cannot turn a short payment into
        // a passing one. Change taken from the stored order is counted. The log below reports
        // checkoutDecision, which always includes the change.
        val dueCheckDecision = XLog.resolve(
            totalDueAmount,
            normalizedNetPaidAmount,
            if (enteredChangeAmount != null) BigDecimal.ZERO else normalizedChangeAmount,
            ClosedDoubleRange.fromOrder(currentOrderEntity),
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
        // An auto-settle request needs a flow config with autoSettle true on an order without
        // receptionPay. A missing config rejects the request.
        if (identity.autoSettle && !(flowConfig?.autoSettle == true && currentOrderEntity.receptionPay != true)) {
            return false
        }
        // The order's own device SN is preferred, then this repository's. It is null when both are
        // blank.
        val settleDeviceSn = currentOrderEntity.deviceSn?.trim()?.takeIf { it.isNotEmpty() }
            ?: deviceSn.trim().takeIf { it.isNotEmpty() }
        val deskRecordId = currentOrderEntity.deskRecordId
        val settleDeskRecord = deskRecordId?.let { recordId ->
            deskRecordDao.getById(recordId)
        }
        val deskOrders = deskRecordId?.let { recordId ->
            WindowCompat.resolve(orderInfoDao.getByDeskRecordId(recordId, currentShopId()))
        }
        // Orders closed without settlement or already SETTLE do not keep the desk occupied.
        val otherActiveOrder = (deskOrders ?: emptyList()).firstOrNull { candidate ->
            candidate.id != orderId &&
                !isClosedWithoutSettlement(candidate) &&
                OrderLifecycleStatus.requireFromStorageValue(candidate.orderStatus) != OrderLifecycleStatus.SETTLE
        }
        val hasNoOtherValidOrders = otherActiveOrder == null
        // A desk status is chosen only when another active order stays on the desk. It is DINING
        // if that desk still has active items outside this order, otherwise USING. It is null
        // otherwise.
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
        // This flag only controls whether the event is published after commit.
        val isH5 = identity.autoSettle &&
            identity.settleSource == "H5" &&
            ShopScanConfigSource.fromValue(currentOrderEntity.orderSource) == ShopScanConfigSource.SCAN &&
            OrderType.fromValue(currentOrderEntity.orderType) in setOf(
                OrderType.TAKE_OUT,
                OrderType.NO_TABLE_IN,
            )
        // All settlement writes happen in one runPrepared block. approveQueueIds is filled there
        // and read only after it returns.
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
        // The notification flush, table clear, queue removal and sync below all run after commit.
        // A failure among them does not undo the settlement.
        if (OrderSyncBridge.isHostProvider?.invoke() == true) {
            H5OrderSettlementNotificationQueue.scope.launch {
                H5OrderSettlementNotificationQueue.flushPending()
            }
        }
        if (requireTableClear) {
            // This throws without an application context even though the settlement is already
            // stored.
            AutoTableClearCoordinator.applyPostSettlementPolicyAsync(
                context = CoreDatabaseManager.applicationContext
                    ?: throw IllegalStateException("CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)"),
                database = database,
                orderId = orderId,
                scopeToken = scopeToken,
            )
        }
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
}
