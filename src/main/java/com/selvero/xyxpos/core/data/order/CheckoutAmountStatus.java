/*
 * Checkout states: payment due, ready to settle, or change due.
 */
package com.selvero.xyxpos.core.data.order;

public enum CheckoutAmountStatus {
    PAYMENT_DUE,
    READY_TO_SETTLE,
    CHANGE_DUE
}
