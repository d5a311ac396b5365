/*
 * A payment row with a BigDecimal amount; the id, action text and channel code may be null.
 */
package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

data class OrderSettlementPaymentLine(
    val paymentId: Long?,
    val label: String,
    val amount: BigDecimal,
    val actionText: String? = null,
    val channelCode: String? = null
)
