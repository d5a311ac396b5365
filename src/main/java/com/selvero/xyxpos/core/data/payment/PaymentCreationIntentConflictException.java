/*
 * Unchecked exception for a rejected creation-intent state change; its message is always
 * PAYMENT_CREATION_INTENT_CONFLICT.
 */
package com.selvero.xyxpos.core.data.payment;

/**
 * 创建意图状态机拒绝进入目标状态。
 */
public final class PaymentCreationIntentConflictException extends IllegalStateException {

    /**
     * 创建不携带业务摘要的状态冲突异常。
     */
    public PaymentCreationIntentConflictException() {
        super("PAYMENT_CREATION_INTENT_CONFLICT");
    }
}
