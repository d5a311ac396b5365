/*
 * Carries one payment's fields for order sync, every one nullable so partly filled records can be
 * built; as a data class, equality and copy cover all fields.
 */
package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

internal data class OrderPaymentSyncFact(
    val id: Long?,
    val orderId: Long?,
    val shopId: Long?,
    val amount: BigDecimal?,
    val status: String?,
    val targetId: Long?,
    val payNo: String?,
    val payType: String?,
    val channelType: String?,
    val payTime: String?,
    val source: String?,
    val createBy: String?,
    val updateBy: String?,
    val paySource: String?,
    val vipMemId: Long?,
    val feeRate: BigDecimal?,
    val feeAmount: BigDecimal?,
    val routingType: String?
)
