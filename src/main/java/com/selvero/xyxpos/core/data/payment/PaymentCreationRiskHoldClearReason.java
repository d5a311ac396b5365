/*
 * Five reasons a payment creation risk hold ends: a client, local or remote outcome.
 */
package com.selvero.xyxpos.core.data.payment;

/**
 * 支付创建风险事实进入终态的最小原因。
 */
public enum PaymentCreationRiskHoldClearReason {
    CLIENT_REQUEST_FAILED,
    LOCAL_PAYMENT_COMMITTED,
    REMOTE_PAYMENT_CANCELED,
    REMOTE_PAYMENT_EXPIRED_VERIFIED,
    REMOTE_REQUEST_REJECTED;
}
