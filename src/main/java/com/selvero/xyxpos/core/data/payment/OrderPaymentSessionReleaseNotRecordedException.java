/*
 * Unchecked exception for a payment session release that could not be recorded, keeping the given
 * message and cause.
 */
package com.selvero.xyxpos.core.data.payment;

/**
 * 支付会话释放事实无法记录。
 */
public final class OrderPaymentSessionReleaseNotRecordedException extends IllegalStateException {

    /**
     * 用本地设施事实创建释放未记录异常。
     */
    public OrderPaymentSessionReleaseNotRecordedException(
        String message,
        Throwable cause
    ) {
        super(message, cause);
    }
}
