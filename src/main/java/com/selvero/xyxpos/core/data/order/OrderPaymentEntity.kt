/*
 * Holds one payment record of an order as a data class with read-only fields: its amounts, fee,
 * pay channel, collection and refund staff, and most fields allow null.
 */
package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

/**
 * Fields from handoverId onward have defaults, so callers may leave them out;
 * confirmedChangeAmount is the only non-null one and starts at BigDecimal.ZERO, and all times are
 * kept as unparsed strings.
 */
data class OrderPaymentEntity(
    val id: Long?,
    val orderId: Long?,
    val payNo: String?,
    val payStatus: String?,
    val totalAmount: BigDecimal?,
    val payType: String?,
    val channelType: String?,
    val qrCode: String?,
    val payTime: String?,
    val expireTime: String?,
    val remark: String?,
    val deptId: Long?,
    val createBy: String?,
    val createTime: String?,
    val updateBy: String?,
    val updateTime: String?,
    val payTypeName: String?,
    val paySource: String?,
    val vipMemId: Long?,
    val source: String?,
    val feeRate: BigDecimal?,
    val feeAmount: BigDecimal?,
    val routingType: String?,
    val targetId: Long?,
    val handoverId: Long? = null,
    val collectionStaffId: Long? = null,
    val collectionStaffName: String? = null,
    val collectionSourceSn: String? = null,
    val refundStaffId: Long? = null,
    val refundStaffName: String? = null,
    val refundSourceSn: String? = null,
    val confirmedChangeAmount: BigDecimal = BigDecimal.ZERO,
    val confirmedChangeTime: String? = null,
    val refundedAmount: BigDecimal? = null,
)
