/*
 * Recomputes an order's settlement for a mutation request, after checking that the request still
 * fits the stored order and the current shop config. invoke receives the current order, its goods,
 * its packages and its stored payments. It rejects the mutation with
 * OrderMutationRejectedException when the selected erase config or any manual additional fee no
 * longer matches the config. Items are then filtered by detail approval statuses reloaded from the
 * repository for request.orderId. Finally the calculator runs with the order's own currency point
 * and currency calculation.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderApprovalStatus
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderMoneyCalculationContext
import com.selvero.xyxpos.core.data.order.OrderMutationRejectedException
import com.selvero.xyxpos.core.data.order.OrderMutationRequest
import com.selvero.xyxpos.core.data.order.OrderSettlementCalculationInput
import com.selvero.xyxpos.core.data.order.OrderSettlementCalculator
import com.selvero.xyxpos.core.data.order.OrderSettlementMutationInput
import com.selvero.xyxpos.core.data.shop.ShopCurrencyCalculation
import com.selvero.xyxpos.core.data.shop.ShopRuntimeConfigManager

class OrderUtilSyntheticLambda3(
    val input: OrderSettlementMutationInput,
    val repository: LocalTableOrderRepository,
    val request: OrderMutationRequest,
) : Function4<Any?, Any?, Any?, Any?, Any?> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(order: Any?, items: Any?, packages: Any?, payments: Any?): Any? {
        // All four arguments are cast unchecked, so wrong types fail with ClassCastException
        // before any check runs.
        val currentOrder = order as OrderInfoEntity
        val currentGoods = items as List<OrderGoodsItemEntity>
        // The callees' declared element types are accepted through List<Nothing>.
        val currentPackages = packages as List<Nothing>
        val storedPayments = payments as List<Nothing>
        val manualAdditionalFeeAmounts = input.manualAdditionalFeeAmounts
        // The received payment snapshot is compared with the stored payments before any config
        // check.
        OrderUtil.requireSettlementPaymentSnapshotMatches(input.receivedPayments, storedPayments)
        val settlementConfig = ShopRuntimeConfigManager.settlementConfig()

        // A selected erase config must still exist in the current shop config.
        val eraseConfigId = input.selectedEraseConfigId?.takeIf { it > 0L }
        if (eraseConfigId != null && settlementConfig.eraseConfigs.none { it.id == eraseConfigId }) {
            throw OrderMutationRejectedException(
                "ORDER_SETTLEMENT_ERASE_CONFIG_CONFLICT",
                "结算抹零配置已经变化 eraseId=$eraseConfigId",
                false,
            )
        }

        // Every manual additional fee must still be configured.
        val expectedFeeIds = settlementConfig.additionalFees.mapTo(HashSet()) { it.id }
        if (manualAdditionalFeeAmounts.keys.any { it !in expectedFeeIds }) {
            throw OrderMutationRejectedException(
                "ORDER_SETTLEMENT_ADDITIONAL_CONFIG_CONFLICT",
                "结算手动附加费配置已经变化",
                false,
            )
        }

        // Details without an id are dropped. If two details share an id, toMap keeps the later
        // one's status.
        val detailStatusSnapshotByDetailId = repository.loadOrderInfoDetails(request.orderId)
            .mapNotNull { detail -> detail.id?.let { id -> id to detail.approveStatus } }
            .toMap()
        // Package items are converted and appended after the goods. An item with no detailId is
        // always kept.
        val approvedActiveItems = (currentGoods + OrderUtil.toSettlementGoodsItems(currentPackages)).filter { item ->
            val detailId = item.detailId ?: return@filter true
            // Items whose detail approval status excludes them are left out of the settlement.
            when (OrderApprovalStatus.fromValue(detailStatusSnapshotByDetailId[detailId])) {
                null, OrderApprovalStatus.NOT_REQUIRED -> true
                // A pending or rejected detail drops its item, so that item's amount is left out
                // of this settlement.
                OrderApprovalStatus.PENDING, OrderApprovalStatus.REJECTED -> false
                OrderApprovalStatus.APPROVED -> true
            }
        }

        // Arguments are positional. The calculator sees the stored payments, not
        // input.receivedPayments.
        val calculationInput = OrderSettlementCalculationInput(
            approvedActiveItems,
            input.dinerCount,
            input.discount,
            storedPayments,
            settlementConfig,
            input.selectedEraseConfigId,
            currentOrder.orderType,
            manualAdditionalFeeAmounts,
        )
        // Currency rounding settings come from the stored order, not from settlementConfig.
        val currencyCalculation = ShopCurrencyCalculation.resolve(currentOrder.currencyCalculation)
        return OrderSettlementCalculator.calculate(
            calculationInput,
            OrderMoneyCalculationContext(currentOrder.currencyPoint, currencyCalculation),
        )
    }
}
