package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONArray
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.desk.DeskLifecycleStatus
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeTask
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.core.util.XLog
import com.selvero.xyxpos.core.util.toSettlementGoodsItems
import java.math.BigDecimal
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * The master's commit step of a COMPLETE_SETTLEMENT command (the settlement the spare
 * completeOrderSettlement describes, in this schema): the order is priced again from its stored
 * lines of approved or approval-free batches, its recorded discount, its diners and its paid
 * payments under the shop's settlement config; the payments must cover the amount due (an entered
 * change counts as none), an automatic settlement needs the order's auto-settle flow; then
 * [SettleOrderMutation] writes order, payments, fees, desk record, process and receipt as one
 * confirmed local mutation. An order already settled only gets the receipt. After the commit the
 * H5 notifications go out (master), the table-clear policy runs when asked, the batches the till
 * approved leave the approval queue and the order-changed listeners hear of it.
 */
internal fun LocalTableOrderRepository.commitOrderSettlement(
    context: OrderMutationCommitContext,
    input: OrderSettlementCompletionInput,
    token: ShopDataScopeToken,
): OrderMutationCommitResult {
    val orderId = context.orderId
    require(context.type == OrderMutationType.COMPLETE_SETTLEMENT)
    requireFormalMutationAuthority(token, context)
    val shopId = token.shopId
    val order = orderInfoDao.getByIdForShop(orderId, shopId)
        ?: throw OrderMutationRejectedException("ORDER_NOT_FOUND", "结算订单不存在 orderId=$orderId")
    if (order.orderStatus == OrderLifecycleStatus.SETTLE.storageValue) {
        // Settling a settled order is answered, not failed: only the receipt is recorded.
        val settled = OrderMutationCommitResult(context.commandId, orderId, order.revision ?: 0)
        ConfirmedLocalMutation.runSerialized(database, token, true, false, {}, false) { current, rows ->
            KdsStateStore.prepareReceipt(database, rows, current, context, settled)
            PreparedLocalMutation(rows.build(), JSONArray(), Unit)
        }
        CoreLogger.w("mDeskClear", "结算跳过：订单已完结 orderId=$orderId")
        return settled
    }
    val goods = orderGoodsItemDao.getByOrderId(orderId, shopId)
    val packages = orderPackageItemDao.getByOrderId(orderId, shopId)
    if (goods.none { (it.quantity ?: BigDecimal.ZERO) > BigDecimal.ZERO } && packages.none { (it.quantity ?: 0) > 0 }) {
        throw OrderMutationRejectedException("ORDER_SETTLEMENT_NO_ITEMS", "结算拒绝：订单不存在有效菜品 orderId=$orderId")
    }
    val payments = orderPaymentDao.getByOrderId(orderId, shopId)
    val money = fromOrder(order)
    val batchStatuses = orderInfoDetailDao.getByOrderId(orderId, shopId).associate { it.id to it.approveStatus }
    val settledItems = (goods + OrderUtil.toSettlementGoodsItems(packages)).filter { item ->
        val status = item.detailId?.let { OrderApprovalStatus.fromValue(batchStatuses[it]) }
        status == null || status == OrderApprovalStatus.PASS
    }
    val deskRecordId = order.deskRecordId
    val deskRecord = deskRecordId?.let { deskRecordDao.getById(it, shopId) }
    val summary = OrderSettlementCalculator.calculate(
        OrderSettlementCalculationInput(
            items = settledItems,
            dinerCount = deskRecord?.dinerNumber?.takeIf { it > 0 } ?: 1,
            discount = loadOrderDiscount(orderId),
            receivedPayments = payments.filter { PayStatus.fromValue(it.payStatus) == PayStatus.PAID }.map {
                OrderSettlementPaymentLine(it.id, it.payTypeName ?: it.payType.orEmpty(), it.totalAmount ?: BigDecimal.ZERO)
            },
            config = ShopDataScopeTask(token, 23).invoke() as OrderSettlementConfig,
            orderType = order.orderType,
        ),
        money,
    )
    val totalDueAmount = summary.totalDueAmount
    val payableMinor = CoreMoneyFormatter.toMinorUnit(totalDueAmount, money.decimalPlaces, money.calculation)
    val lifecycleStatus = OrderLifecycleStatus.requireFromStorageValue(order.orderStatus)
    // Only PAY orders settle, and INIT orders with nothing to pay.
    if (lifecycleStatus != OrderLifecycleStatus.PAY && !(lifecycleStatus == OrderLifecycleStatus.INIT && payableMinor == 0L)) {
        throw OrderMutationRejectedException(
            "ORDER_SETTLEMENT_STATUS",
            "结算跳过：订单状态不允许结算 orderId=$orderId status=${order.orderStatus} payable=$totalDueAmount",
        )
    }
    val paymentSummary = OrderPaymentSummaryPolicy.summarize(
        payments,
        totalDueAmount,
        LocalTableOrderRepository.PAYMENT_AMOUNT_EPSILON,
    )
    val netPaidAmount = paymentSummary.netPaidAmount
    val displayChangeAmount = input.enteredChangeAmount ?: (order.changeAmount ?: BigDecimal.ZERO).max(BigDecimal.ZERO)
    // The change must be non-negative, no more than was paid and within the currency's precision.
    val changeAmount = displayChangeAmount
        .takeIf { it >= BigDecimal.ZERO && it <= netPaidAmount.max(BigDecimal.ZERO) }
        ?.let { money.fromMinorUnit(CoreMoneyFormatter.toMinorUnit(it, money.decimalPlaces, money.calculation)) }
        ?.takeIf { displayChangeAmount.compareTo(it) == 0 }
        ?: throw OrderMutationRejectedException("ORDER_SETTLEMENT_CHANGE_INVALID", "结算找零无效 orderId=$orderId change=$displayChangeAmount")
    // An entered change counts as none here, so it cannot turn a short payment into a passing one.
    val dueCheck = XLog.resolve(
        totalDueAmount,
        netPaidAmount,
        if (input.enteredChangeAmount != null) BigDecimal.ZERO else changeAmount,
        money,
    )
    if (dueCheck.status == CheckoutAmountStatus.PAYMENT_DUE) {
        throw OrderMutationRejectedException(
            "ORDER_SETTLEMENT_PAYMENT_DUE",
            "结算拒绝：收款不足 orderId=$orderId paidAmount=$netPaidAmount payableAmount=$totalDueAmount",
        )
    }
    // An automatic settlement needs the order's auto-settle flow on an order not paid at reception.
    val flowConfig = database.orderFlowConfigDao().getById(orderId, shopId)
    if (input.automatic && !(flowConfig?.autoSettle == true && order.receptionPay != true)) {
        throw OrderMutationRejectedException("ORDER_AUTO_SETTLEMENT_NOT_ALLOWED", "订单未开启自动结算 orderId=$orderId")
    }
    val identity = OrderSettlementIdentity(
        settleUserId = context.processOperatorId,
        settleSource = input.source,
        autoSettle = input.automatic,
        settleUserName = context.processOperatorName,
    )
    // Orders closed without settlement or already settled do not keep the desk occupied. With
    // another active order left, the desk stays DINING while that desk still has active items,
    // else USING; without one, the record is cleared.
    val otherActiveOrder = deskRecordId?.let { orderInfoDao.getByDeskRecordId(it, shopId) }.orEmpty().firstOrNull { candidate ->
        candidate.id != orderId &&
            OrderLifecycleStatus.requireFromStorageValue(candidate.orderStatus) !in OrderLifecycleStatus.terminalStatuses
    }
    val deskStatus = if (deskRecordId != null && otherActiveOrder != null) {
        if (hasRemainingActiveOrderItems(deskRecordId, shopId, setOf(orderId))) DeskLifecycleStatus.DINING else DeskLifecycleStatus.USING
    } else {
        null
    }
    val closeTime = CoreTimeManager.currentUtcDateTime()
    val approvedBatchIds = Ref.ObjectRef<List<Long>?>()
    val mutation = SettleOrderMutation(
        token, this, context, order,
        OrderCurrentPricingItems(goods, packages, goods, packages),
        identity, orderId, System.currentTimeMillis(), closeTime, approvedBatchIds,
        deskRecord, otherActiveOrder == null, deskStatus, otherActiveOrder,
        paymentSummary, summary,
        // What the order keeps as paid is the payments less the change handed back.
        netPaidAmount - changeAmount,
        "", context.processOperatorId, emptyMap(),
    )
    ConfirmedLocalMutation.runSerialized(database, token, true, false, {}, false) { current, rows -> mutation(current, rows) }
    // The work below runs after the commit; a failure in it does not undo the settlement.
    if (OrderSyncBridge.isHostProvider?.invoke() == true) {
        H5OrderSettlementNotificationQueue.scope.launch { H5OrderSettlementNotificationQueue.sendPending() }
    }
    if (input.requireTableClear) {
        AutoTableClearCoordinator.applyPostSettlementPolicyAsync(
            CoreDatabaseManager.applicationContext
                ?: throw IllegalStateException("CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)"),
            database,
            orderId,
            token,
        )
    }
    approvedBatchIds.element.orEmpty().forEach { OrderApproveQueueManager.remove(it) }
    ShopDataScope.requireUnchanged(token)
    OrderSyncBridge.notifyOrderChanged(database, token, orderId)
    CoreLogger.i(
        "orderSync",
        "结算落库 orderId=$orderId deskRecordId=$deskRecordId requireTableClear=${input.requireTableClear} " +
            "totalDueAmount=$totalDueAmount paidAmount=$netPaidAmount changeAmount=$changeAmount",
    )
    return OrderMutationCommitResult(context.commandId, orderId, nextOrderRevision(order.revision))
}
