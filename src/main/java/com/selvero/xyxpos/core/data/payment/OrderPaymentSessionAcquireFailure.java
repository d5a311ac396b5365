/*
 * Why acquiring a payment session failed: occupied, authority unavailable, or state changed.
 */
package com.selvero.xyxpos.core.data.payment;

/**
 * 支付会话获取失败原因；真实客户端忙态只表达为 {@link #OCCUPIED}。
 */
public enum OrderPaymentSessionAcquireFailure {
    OCCUPIED,
    AUTHORITY_UNAVAILABLE,
    STATE_CHANGED,
}
