package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import java.math.BigDecimal

/**
 * Settlement amounts that callers reach as `DpKt`.
 */
object DpKt {
    /** The goods amount after item discounts, before the order discount; never below zero. */
    @JvmStatic
    fun getDiscountedGoodsAmount(summary: OrderSettlementSummary): BigDecimal =
        CoreMoneyFormatter.subtractRounded(
            summary.originalAmount,
            summary.itemDiscountAmount,
            summary.money.decimalPlaces,
            summary.money.calculation,
        ).max(BigDecimal.ZERO)
}

/** The goods amount after item discounts; see [DpKt.getDiscountedGoodsAmount]. */
val OrderSettlementSummary.discountedGoodsAmount: BigDecimal
    get() = DpKt.getDiscountedGoodsAmount(this)
