/*
 * Persisted creation risk hold result: not acquired, active, or released.
 */
package com.selvero.xyxpos.core.data.payment;

/**
 * 创建边界事实只表达持久化结果，不携带订单、支付尝试或远程证据。
 */
public enum PaymentCreationRiskHoldStatus {
    NOT_ACQUIRED,
    ACTIVE,
    RELEASED;
}
