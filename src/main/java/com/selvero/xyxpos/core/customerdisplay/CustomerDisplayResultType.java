/*
 * Six outcomes for orders and payments, covering success, failure and completion.
 */
package com.selvero.xyxpos.core.customerdisplay;

public enum CustomerDisplayResultType {
    ORDER_SUCCESS,
    ORDER_ADD_SUCCESS,
    ORDER_FAILURE,
    ORDER_COMPLETED,
    PAYMENT_SUCCESS,
    PAYMENT_FAILURE
}
