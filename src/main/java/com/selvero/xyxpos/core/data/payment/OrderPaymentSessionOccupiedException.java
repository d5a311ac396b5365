package com.selvero.xyxpos.core.data.payment;

/**
 * 存在未进入提交确认阶段的真实客户端支付会话，支付提交边界必须 fail-closed。
 */
public final class OrderPaymentSessionOccupiedException extends IllegalStateException {
    public OrderPaymentSessionOccupiedException() {
    }

    /** The order whose payment session blocks the write. */
    public OrderPaymentSessionOccupiedException(long orderId) {
        super("订单支付会话占用中 orderId=" + orderId);
    }
}
