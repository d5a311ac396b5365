/*
 * The six lifecycle states a client payment creation intent can take.
 */
package com.selvero.xyxpos.core.data.payment;

/**
 * 客户端创建意图生命周期状态。
 */
public enum PaymentCreationIntentState {
    PREPARED,
    REQUESTING,
    REMOTE_BOUND,
    SUCCEEDED,
    EXPIRED,
    CANCELED;
}
