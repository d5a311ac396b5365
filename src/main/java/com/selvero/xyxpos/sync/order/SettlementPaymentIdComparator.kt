/*
 * Orders payment lines by ascending paymentId. A null id counts as Long.MAX_VALUE, so such lines
 * sort last.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.OrderSettlementPaymentLine

class SettlementPaymentIdComparator : Comparator<OrderSettlementPaymentLine> {
    override fun compare(a: OrderSettlementPaymentLine, b: OrderSettlementPaymentLine): Int =
        compareValues(a.paymentId ?: Long.MAX_VALUE, b.paymentId ?: Long.MAX_VALUE)
}
