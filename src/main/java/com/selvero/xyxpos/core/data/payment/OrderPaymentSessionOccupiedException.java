package com.selvero.xyxpos.core.data.payment;

/**
 * 存在未进入提交确认阶段的真实客户端支付会话，支付提交边界必须 fail-closed。
 */
public final class OrderPaymentSessionOccupiedException extends IllegalStateException {
}
