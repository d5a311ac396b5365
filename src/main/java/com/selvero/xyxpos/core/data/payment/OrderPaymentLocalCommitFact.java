/*
 * Local payment commit outcomes: matching record committed, matching record not committed, or
 * identity conflict.
 */
package com.selvero.xyxpos.core.data.payment;

/**
 * 本地支付提交事实，只区分本地支付记录匹配、未提交和身份冲突，不输出总额/尾差/支付方式。
 */
public enum OrderPaymentLocalCommitFact {
    MATCHING_PAYMENT_COMMITTED,
    MATCHING_PAYMENT_NOT_COMMITTED,
    IDENTITY_CONFLICT,
}
