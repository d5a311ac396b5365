/*
 * Unchecked exception for a creation-intent boundary that did not succeed, carrying the given
 * message and cause.
 */
package com.selvero.xyxpos.core.data.payment;

/**
 * 创建意图边界尚未成功，远程或支付副作用尚未开始。
 */
public final class PaymentCreationNotStartedException extends IllegalStateException {

    /**
     * 用失败原因创建未启动异常。
     */
    public PaymentCreationNotStartedException(String message, Throwable cause) {
        super(message, cause);
    }
}
