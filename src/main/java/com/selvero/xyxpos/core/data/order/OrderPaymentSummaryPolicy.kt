/*
 * Derives an order's aggregate payment state from its payment rows. activePaidPayments keeps only
 * rows whose status maps to PAID, and that subset feeds the pay-type join, the net paid total and
 * the change projection. summarize combines these with the payable amount and an epsilon tolerance
 * into an OrderPaymentSummary.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.payment.PayStatus
import java.math.BigDecimal

object OrderPaymentSummaryPolicy {
    val DEFAULT_EPSILON: BigDecimal = BigDecimal("0.001")

    fun activePaidPayments(payments: List<OrderPaymentEntity>): List<OrderPaymentEntity> {
        return payments.filter { PayStatus.fromValue(it.payStatus) == PayStatus.PAID }
    }

    /**
     * 已付款的付款方式去空白、按忽略大小写去重后以逗号拼接；没有则返回 null。
     */
    fun aggregatePayTypes(payments: List<OrderPaymentEntity>): String? {
        val result = ArrayList<String>()
        val seen = LinkedHashSet<String>()
        for (payment in activePaidPayments(payments)) {
            // Blank or null pay types are skipped; the lowercase form is the dedup key while the
            // first spelling seen is kept, so Cash then cash gives Cash.
            val payType = payment.payType?.trim()?.takeIf { it.isNotEmpty() } ?: continue
            if (!seen.add(payType.lowercase())) continue
            result.add(payType)
        }
        return result.joinToString(separator = ",").takeIf { it.isNotEmpty() }
    }

    fun summarize(
        payments: List<OrderPaymentEntity>,
        payableAmount: BigDecimal,
        epsilon: BigDecimal
    ): OrderPaymentSummary {
        val refundPayments = payments.filter { PayStatus.fromValue(it.payStatus) == PayStatus.REFUND }
        val active = activePaidPayments(payments)
        // Negative or null totals add nothing, so a negative row cannot lower the net paid amount.
        val netPaidAmount = active.fold(BigDecimal.ZERO) { acc, payment ->
            acc + (payment.totalAmount?.max(BigDecimal.ZERO) ?: BigDecimal.ZERO)
        }
        val refundOnly = active.isEmpty() && refundPayments.isNotEmpty()
        val status = when {
            // Checked first: with no PAID rows but a refund row the net is 0, so the order is
            // REFUNDED even if payable is positive. Example with epsilon 0.001 and payable 100:
            // net 60 gives 60.001 < 100, PARTIALLY_PAID; net 99.9995 gives 100.0005, PAID.
            refundOnly && netPaidAmount <= epsilon -> OrderAggregatePaymentStatus.REFUNDED
            payableAmount <= epsilon -> OrderAggregatePaymentStatus.PAID
            netPaidAmount <= epsilon -> OrderAggregatePaymentStatus.UNPAID
            netPaidAmount + epsilon < payableAmount -> OrderAggregatePaymentStatus.PARTIALLY_PAID
            else -> OrderAggregatePaymentStatus.PAID
        }
        return OrderPaymentSummary(
            status = status,
            netPaidAmount = netPaidAmount,
            payTypes = aggregatePayTypes(payments)
        )
    }

    /**
     * 找零投影实际应付：每笔 PAID 付款的 max(total_amount,0) − confirmed_change_amount（夹 0），累加。
     * 付款列表为空时返回原值。
     */
    internal fun projectedActualAmount(
        originalActualAmount: BigDecimal?,
        payments: List<OrderPaymentEntity>
    ): BigDecimal? {
        // An empty list keeps the original amount, but a non-empty list with no PAID rows yields
        // 0. Example: total 100 with change 20 adds 80; total -5 counts as 0 received and adds 0.
        if (payments.isEmpty()) return originalActualAmount
        var sum = BigDecimal.ZERO
        for (payment in activePaidPayments(payments)) {
            val received = (payment.totalAmount ?: BigDecimal.ZERO).max(BigDecimal.ZERO)
            sum += (received - payment.confirmedChangeAmount).max(BigDecimal.ZERO)
        }
        return sum
    }

}
