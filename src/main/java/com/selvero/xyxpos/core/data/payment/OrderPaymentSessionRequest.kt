/*
 * Validates a payment request against a frozen order snapshot when the request is constructed. The
 * requested amount and the frozen remaining amount must both be positive canonical decimal
 * strings. Each must convert through CoreMoneyFormatter to its stored minor-unit count at the
 * given scale and calculation. Any failed rule throws IllegalArgumentException with a Chinese
 * message.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.shop.ShopCurrencyCalculation
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import java.math.BigDecimal
import java.math.BigInteger

data class OrderPaymentSessionRequest(
    val frozenOrder: OrderPaymentMutationSnapshot,
    val requestedAmount: String,
    val amountMode: OrderPaymentRequestAmountMode,
    val currencyScale: Int,
    val currencyCalculation: ShopCurrencyCalculation,
    val requestedMinorUnit: Long,
    val remainingMinorUnit: Long,
) {
    init {
        // Surrounding whitespace is rejected rather than trimmed.
        require(requestedAmount == requestedAmount.trim()) { "支付租约请求金额格式无效" }
        // With the canonical check below, "10" and "12.5" pass, while "12.50", "012.5" and "1E+1"
        // fail because their plain stripped form differs from the text.
        val requested = runCatching { BigDecimal(requestedAmount) }.getOrNull()
        // Unparseable text becomes null through runCatching and fails here, and so do zero and
        // negative amounts.
        require(requested != null && requested.signum() > 0) { "支付租约请求金额必须大于零" }
        // Amounts must already be in canonical form: no trailing zeros, plain notation.
        require(
            (if (requested.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else requested.stripTrailingZeros())
                .toPlainString() == requestedAmount,
        ) { "支付租约请求金额不是规范十进制" }
        // This parse is not wrapped, so malformed remaining text throws NumberFormatException
        // directly.
        val remaining = BigDecimal(frozenOrder.canonicalRemainingAmount)
        require(remaining.signum() > 0) { "订单没有可支付的剩余金额" }
        require(
            (if (remaining.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else remaining.stripTrailingZeros())
                .toPlainString() == frozenOrder.canonicalRemainingAmount,
        ) { "支付租约冻结剩余金额不是规范十进制" }
        // The scale is limited to between zero and three decimal places.
        require(currencyScale in 0..3) { "支付租约冻结货币精度无效" }
        require(requestedMinorUnit > 0 && remainingMinorUnit > 0) { "支付租约冻结最小货币单位无效" }
        require(CoreMoneyFormatter.toMinorUnit(requested, currencyScale, currencyCalculation) == requestedMinorUnit) {
            "支付租约请求金额与冻结最小货币单位不一致"
        }
        val remainingMinor = CoreMoneyFormatter.toMinorUnit(
            amount = remaining,
            decimalPlaces = currencyScale,
            calculation = currencyCalculation,
        )
        require(remainingMinor == remainingMinorUnit) { "支付租约剩余应付与冻结最小货币单位不一致" }
        // Only CASH_TENDER may exceed the remaining balance; every other mode is capped at it.
        require(
            amountMode == OrderPaymentRequestAmountMode.CASH_TENDER ||
                requestedMinorUnit <= remainingMinorUnit,
        ) { "本次支付金额超过冻结剩余应付" }
    }
}
