package com.selvero.xyxpos.core.data.payment;

/**
 * 本地支付请求金额模式。
 */
public enum OrderPaymentRequestAmountMode {
    /** 非找零收款，实收不能超过未付金额。 */
    WITHIN_REMAINING,
    /** 现金收款，实收可以超过未付金额。 */
    CASH_TENDER,
    /** 非现金收款，实收不能超过未付金额。 */
    NON_CASH_TENDER
}
