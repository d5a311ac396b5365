package com.selvero.xyxpos.core.data.payment;

/**
 * 支付 owner 本地会话阶段。
 */
public enum OrderPaymentLocalSessionPhase {
    ACQUIRED,
    COMMITTING,
    CONSUMED,
}
