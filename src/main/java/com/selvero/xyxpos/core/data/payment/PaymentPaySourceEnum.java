/*
 * Order or recharge payment source; each constant's value string is the same as its name.
 */
package com.selvero.xyxpos.core.data.payment;

/**
 * 支付来源枚举，表示支付来自订单还是充值。
 */
public enum PaymentPaySourceEnum {
    /**
     * 订单支付来源。
     */
    ORDER("ORDER"),
    /**
     * 充值支付来源。
     */
    RECHARGE("RECHARGE");

    public final String value;

    PaymentPaySourceEnum(String value) {
        this.value = value;
    }

}
