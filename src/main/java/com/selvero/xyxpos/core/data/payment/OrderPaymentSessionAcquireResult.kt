/*
 * Outcome of acquiring a payment session; a grant must have no failure, and a refusal must have
 * one.
 */
package com.selvero.xyxpos.core.data.payment

data class OrderPaymentSessionAcquireResult(
    val granted: Boolean,
    val holderSn: String? = null,
    val expiresAtMillis: Long? = null,
    val failure: OrderPaymentSessionAcquireFailure? = null
) {
    init {
        require(granted == (failure == null)) {
            "支付租约裁决的授权状态与失败原因不一致"
        }
    }
}
