/*
 * Recomputes the settlement of one stored order and prepares its writes, as a two-argument
 * function over a shop scope token and a `PreparedMutationRows` builder. Before any pricing it
 * rejects the command with a coded `OrderMutationRejectedException` in four cases: the order is
 * missing, the revision conflicts, the status forbids settling, or no formal items project. It
 * then prices the projected items and packages with the supplied `pricing` function against the
 * current payment lines. It writes the totals, discount and next revision into the snapshot and
 * adds fee records. After checking the inventory write authority, it prepares state rows and a
 * receipt and publishes the result through `resultRef`.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.order.project
import com.selvero.xyxpos.core.data.goods.GoodsInfoCacheState
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthorityRegistry
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.core.util.CoreTimeManager
import java.math.BigDecimal
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Ref

class LocalTableOrderRepositoryLambda22(
    val expectedToken: ShopDataScopeToken,
    val repository: LocalTableOrderRepository,
    val orderId: Long,
    val command: OrderMutationCommitContext,
    val goodsState: GoodsInfoCacheState,
    val pricing: (OrderInfoEntity, List<*>, List<*>, List<*>) -> OrderSettlementSummary,
    val discount: OrderSettlementDiscount,
    val changedIds: Set<Long>,
    val resultRef: Ref.ObjectRef<OrderMutationCommitResult?>
) : Function2<Any?, Any?, Any> {
    override fun invoke(p1: Any?, p2: Any?): Any {
        val scope = p1 as ShopDataScopeToken
        val rows = p2 as PreparedMutationRows
        require(scope == expectedToken)
        // The lookup is limited to the token's shop, so an order of another shop counts as
        // missing.
        val order = repository.orderInfoDao.getByIdForShop(orderId, expectedToken.shopId)
            ?: throw OrderMutationRejectedException("ORDER_SETTLEMENT_ORDER_MISSING", "结算订单不存在 orderId=$orderId", false)
        val snapshot = KdsStateStore.load(repository.database, order, scope)
        val expectedRevision = order.revision ?: 0
        // Adding dishes may be based on an older revision; every other mutation needs the current one.
        val revisionAccepted = when (command.type) {
            // With a stored revision of 4, an add-dish command based on 2 passes but one based on
            // 5 fails; any other type passes only with base 4.
            OrderMutationType.ADD_DISH -> command.baseOrderRevision in 0..expectedRevision
            else -> command.baseOrderRevision == expectedRevision && expectedRevision >= 0
        }
        if (!revisionAccepted) throw OrderMutationRejectedException("ORDER_SETTLEMENT_REVISION_CONFLICT", "结算订单版本已变化 expected=${command.baseOrderRevision} actual=$expectedRevision", false)
        val status = KdsStateStore.requireFromStorageValue(order.orderStatus)
        if (!status.allowSettle) throw OrderMutationRejectedException("ORDER_SETTLEMENT_LIFECYCLE_BLOCKED", "当前订单状态禁止重算结算 orderId=$orderId status=${status.storageValue}", false)
        val projected = project(order, snapshot.before.items, snapshot.before.packageItems, goodsState.snapshot)
        if (projected.items.isEmpty() && projected.packages.isEmpty()) throw OrderMutationRejectedException("ORDER_SETTLEMENT_ITEMS_MISSING", "结算订单缺少正式菜品 orderId=$orderId", false)
        val settlement = pricing(order, projected.items, projected.packages, repository.loadPaymentSettlementSnapshot(orderId).lines)
        val totalDue = settlement.totalDueAmount
        val nextRevision = nextOrderRevision(expectedRevision)
        val now = CoreTimeManager.currentUtcDateTime()
        val money = settlement.money
        // Money is compared in minor units: assuming two decimals, received 10.00 and change 2.50
        // give 1000 − 250 = 750, i.e. 7.50. Negative inputs are clamped to zero first.
        val receivedMinor = CoreMoneyFormatter.toMinorUnit(settlement.receivedAmount.max(BigDecimal.ZERO), money.decimalPlaces, money.calculation)
        val paidMinor = receivedMinor - CoreMoneyFormatter.toMinorUnit((order.changeAmount ?: BigDecimal.ZERO).max(BigDecimal.ZERO), money.decimalPlaces, money.calculation)
        // If the change exceeds the amount received, the paid amount is set to zero rather than a
        // negative value.
        val projectedPaidAmount = money.fromMinorUnit(if (paidMinor >= 0L) paidMinor else 0L)
        // `cutType` is null when the discount type is `NONE`, otherwise the enum name; items and
        // packages are replaced by the projected lists.
        snapshot.next = snapshot.next.copy(order = order.copy(totalAmount = totalDue, primePrice = settlement.originalAmount, discountTotalPrice = DpKt.getDiscountedGoodsAmount(settlement), servicePrice = settlement.serviceFeeAmount, discountPrice = totalDue, paidAmount = projectedPaidAmount, cutPrice = settlement.eraseAmount, cutPricePlan = settlement.orderDiscountAmount, cutType = discount.type.takeUnless { x -> x == OrderSettlementDiscountType.NONE }?.name, cutReason = discount.reason, orderReduce = discount.value, revision = nextRevision, updateBy = command.processOperatorName, updateTime = now, additionalFeeAmount = settlement.additionalFeeAmount, taxFeeAmount = settlement.taxAmount, discountedAmount = settlement.discountedAmount, fetchStatus = true, synced = false), items = projected.items, packageItems = projected.packages)
        snapshot.fees(repository.prepareSettlementFeeRecords(orderId, order.deptId, settlement, now, command.processOperatorName))
        val result = OrderMutationCommitResult(command.commandId, orderId, nextRevision)
        // The write authority is checked after the snapshot is built but before any state rows or
        // receipt are prepared.
        GoodsInventoryWriteAuthorityRegistry.requireCurrent(command.writeAuthority)
        val kdsJsonOut = KdsStateStore.prepare(repository.database, rows, scope, listOf(snapshot), changedIds = changedIds)
        KdsStateStore.prepareReceipt(repository.database, rows, scope, command, result)
        // `resultRef` is set only once both prepare calls return, so an exception leaves it
        // untouched by this call.
        resultRef.element = result
        val out = PreparedLocalMutation(rows.build(), kdsJsonOut, Unit)
        return out
    }
}
