/*
 * Holds one payment record of a synced order as an immutable value, covering amounts, fees, refund
 * totals, and the staff and source of collection and refund. Times are kept as unparsed strings.
 */
package com.selvero.xyxpos.sync.order

import java.math.BigDecimal

/**
 * Only id and confirmedChangeAmount must be given, so a constructor call without a change amount
 * will not compile. Generated equality on BigDecimal amounts counts scale: 1.0 and 1.00 make
 * unequal payments.
 */
data class OrderSyncPayment(
    val id: Long,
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
    val handoverId: Long?,
    val collectionStaffId: Long?,
    val collectionStaffName: String?,
    val collectionSourceSn: String?,
    val refundStaffId: Long?,
    val refundStaffName: String?,
    val refundSourceSn: String?,
    val confirmedChangeAmount: BigDecimal,
    val confirmedChangeTime: String?,
    val refundedAmount: BigDecimal?,
)
