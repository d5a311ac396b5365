/*
 * Payment state of an order as a whole: unpaid, partially paid, paid or refunded.
 */
package com.selvero.xyxpos.core.data.order;

public enum OrderAggregatePaymentStatus {
    UNPAID,
    PARTIALLY_PAID,
    PAID,
    REFUNDED
}
