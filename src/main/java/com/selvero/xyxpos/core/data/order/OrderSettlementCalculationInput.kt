/*
 * Gathers the inputs a settlement calculation needs: goods, diner count, discount, payments
 * already received, shop config, the chosen erase rule and manually entered fees keyed by Long id.
 */
package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

data class OrderSettlementCalculationInput(
    val items: List<OrderGoodsItemEntity>,
    val dinerCount: Int,
    val discount: OrderSettlementDiscount = OrderSettlementDiscount(),
    val receivedPayments: List<OrderSettlementPaymentLine> = emptyList(),
    val config: OrderSettlementConfig,
    val selectedEraseConfigId: Long? = null,
    val orderType: String?,
    val manualAdditionalFeeAmounts: Map<Long, BigDecimal?> = emptyMap()
)
