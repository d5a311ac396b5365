/*
 * Checks OrderPaymentSummaryPolicy on lists of payments built by a small factory. One test checks
 * how summarize derives the aggregate status from paid and refunded amounts against the payable
 * amount. The other checks how pay types and the projected actual amount are taken from PAID rows
 * only.
 */
package com.selvero.xyxpos.core.data.order

import android.app.Application
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OrderPaymentSummaryPolicyTest {

    /**
     * Every payment shares ids, and only the status, amount, pay type and confirmed change amount
     * vary.
     */
    private fun payment(status: String, amount: String, payType: String? = "Cash", change: String = "0") = OrderPaymentEntity(
        1L, 10L, null, status, BigDecimal(amount), payType, null, null, null, null, null, 7L, null, null, null, null,
        null, null, null, null, null, null, null, null, confirmedChangeAmount = BigDecimal(change),
    )

    private fun status(payable: String, vararg payments: OrderPaymentEntity) =
        OrderPaymentSummaryPolicy.summarize(payments.toList(), BigDecimal(payable), OrderPaymentSummaryPolicy.DEFAULT_EPSILON).status

    @Test
    fun paymentStatusFollowsPaidAmountsAgainstPayable() {
        // With no payments, the status is UNPAID.
        assertEquals(OrderAggregatePaymentStatus.UNPAID, status("20"))
        assertEquals(OrderAggregatePaymentStatus.PARTIALLY_PAID, status("20", payment("PAID", "5")))
        // Within the epsilon the order counts as paid; refunds never count as paid money.
        assertEquals(OrderAggregatePaymentStatus.PAID, status("10.000", payment("PAID", "9.999")))
        // A payable of 0 with only a refund gives REFUNDED rather than PAID.
        assertEquals(OrderAggregatePaymentStatus.REFUNDED, status("0", payment("REFUND", "10")))
        // The refund of 10 does not count against the 5 paid, so 5 of 20 stays partial.
        assertEquals(OrderAggregatePaymentStatus.PARTIALLY_PAID, status("20", payment("PAID", "5"), payment("REFUND", "10")))
    }

    @Test
    fun payTypesAndChangeProjectionUseOnlyPaidPayments() {
        // " cash " differs from "Cash" only in case and spacing, and the result shows a single
        // "Cash", while the Card refund is left out.
        val payments = listOf(payment("PAID", "100", "Cash", "20"), payment("PAID", "5", " cash "), payment("REFUND", "9", "Card"))
        assertEquals("Cash", OrderPaymentSummaryPolicy.aggregatePayTypes(payments))
        // Paid 100 + 5 minus the 20 change gives 85. The refund of 9 is ignored, and the passed 1
        // is not used. compareTo ignores scale.
        assertEquals(0, BigDecimal("85").compareTo(OrderPaymentSummaryPolicy.projectedActualAmount(BigDecimal("1"), payments)!!))
        // With no payments, the amount passed in comes back unchanged.
        assertEquals(BigDecimal("1"), OrderPaymentSummaryPolicy.projectedActualAmount(BigDecimal("1"), emptyList()))
    }
}
