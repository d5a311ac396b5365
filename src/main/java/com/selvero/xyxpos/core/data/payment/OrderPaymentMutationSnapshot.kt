/*
 * Records an order's revision and remaining amount, rejecting a negative revision and any amount
 * that is padded, unparsable or negative.
 */
package com.selvero.xyxpos.core.data.payment

import java.math.BigDecimal

data class OrderPaymentMutationSnapshot(
    val orderRevision: Int,
    val canonicalRemainingAmount: String
) {
    init {
        require(orderRevision >= 0) { "支付屏障订单版本无效" }
        require(canonicalRemainingAmount == canonicalRemainingAmount.trim()) {
            "支付屏障金额格式无效"
        }
        val decimal = runCatching { BigDecimal(canonicalRemainingAmount) }.getOrNull()
        // Zero is allowed here.
        require(decimal != null && decimal.signum() >= 0) { "支付屏障金额无效" }
    }
}
