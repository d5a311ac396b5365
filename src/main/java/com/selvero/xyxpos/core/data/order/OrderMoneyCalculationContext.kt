/*
 * Carries the order money precision and the shop's rounding mode and applies both to every result.
 * Each arithmetic helper computes at full precision and rounds once, at the end, to decimalPlaces.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.shop.ShopCurrencyCalculation
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import java.math.BigDecimal

/**
 * 金额计算口径：统一的金额精度（0 到 3 位）与取整模式。
 */
data class OrderMoneyCalculationContext(
    val decimalPlaces: Int,
    val calculation: ShopCurrencyCalculation,
) {
    init {
        // Construction fails with IllegalArgumentException for any precision outside 0 to 3.
        require(decimalPlaces in 0..3) { "订单金额精度必须在 0 到 3 位之间" }
    }

    /**
     * Converts minor units by shifting the decimal point; for example, 1234 with 2 normalized
     * places gives 12.34.
     */
    fun fromMinorUnit(amount: Long): BigDecimal {
        val places = CoreMoneyFormatter.normalizeDecimalPlaces(decimalPlaces)
        return BigDecimal.valueOf(amount)
            .movePointLeft(places)
            .setScale(places, calculation.roundingMode)
    }

    fun sum(amounts: Iterable<BigDecimal>): BigDecimal =
        amounts
            .fold(BigDecimal.ZERO) { accumulator, amount -> accumulator + amount }
            .setScale(decimalPlaces, calculation.roundingMode)

    fun sumProducts(vararg terms: Pair<BigDecimal, BigDecimal>): BigDecimal =
        terms
            .fold(BigDecimal.ZERO) { accumulator, (left, right) ->
                accumulator + (left * right)
            }
            .setScale(decimalPlaces, calculation.roundingMode)

    fun multiply(amount: BigDecimal, right: BigDecimal): BigDecimal =
        (amount * right).setScale(decimalPlaces, calculation.roundingMode)

    /**
     * Scales actual by numerator/denominator, so 10 × 1 / 3 at 2 places gives 3.33 when rounding
     * down or half up. A zero or negative denominator returns zero at the target scale instead of
     * dividing.
     */
    fun proportion(actual: BigDecimal, numerator: BigDecimal, denominator: BigDecimal): BigDecimal =
        if (denominator.signum() <= 0) {
            BigDecimal.ZERO.setScale(decimalPlaces)
        } else {
            (actual * numerator).divide(
                denominator,
                decimalPlaces,
                calculation.roundingMode,
            )
        }
}
