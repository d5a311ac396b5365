/*
 * Holds one order record as an immutable value: its identity and numbering, type and status codes,
 * amount breakdown, desk and staff references, settlement and audit fields, and soft-deletion
 * markers. Each amount is a BigDecimal. Most fields are nullable, so readers must handle absent
 * values. Only currencyPoint, currencyCalculation, reported, isDeleted and deletedAt are non-null.
 * Timestamps are strings, except deletedAt, which is a Long.
 */
package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

/**
 * As a data class, equals, hashCode and copy cover every constructor field, including revision and
 * the soft-delete pair. Since all fields are val, an updated order is a new instance made with
 * copy. Callers must pass every field except the eight with defaults. Those defaults are null,
 * false or 0, so a freshly built order is not deleted and has no handover, device or settlement
 * user.
 */
data class OrderInfoEntity(
    val id: Long?,
    val orderSn: String?,
    val takeNo: String?,
    val orderType: String?,
    val orderMethod: String?,
    val diningType: String?,
    val orderStatus: String?,
    val orderSource: String?,
    val vipMemId: Long?,
    val phone: String?,
    val totalAmount: BigDecimal?,
    val couponAmount: BigDecimal?,
    val discountAmount: BigDecimal?,
    val payAmount: BigDecimal?,
    val eraseAmount: BigDecimal?,
    val changeAmount: BigDecimal?,
    val actualAmount: BigDecimal?,
    val discountType: String?,
    val discountValue: BigDecimal?,
    val discountDiffAmount: BigDecimal?,
    val serviceRate: BigDecimal?,
    val serviceFee: BigDecimal?,
    val mealEndTime: String?,
    val remark: String?,
    val payType: String?,
    val deskRecordId: Long?,
    val deskId: Long?,
    val deskAreaId: Long?,
    val taxNo: String?,
    val serviceStaffId: Long?,
    val serviceStaffName: String?,
    val additionalFeeItem: String?,
    val reason: String?,
    val settleAmount: BigDecimal?,
    val settleTime: String?,
    val deptId: Long?,
    val revision: Int?,
    val createBy: String?,
    val createTime: String?,
    val updateBy: String?,
    val updateTime: String?,
    val orderMode: String?,
    val additionalFee: BigDecimal?,
    val taxAmount: BigDecimal?,
    val goodsIncome: BigDecimal?,
    val calculate: Boolean?,
    val currencyPoint: Int,
    val currencyCalculation: String,
    val receptionPay: Boolean?,
    val billingDate: String?,
    val handoverId: Long? = null,
    val reported: Boolean,
    // 终端标识
    val deviceSn: String? = null,
    // 服务费自动结算标记
    val autoSettle: Boolean? = null,
    // 结算人userId
    val settleUserId: Long? = null,
    // 结算来源
    val settleSource: String? = null,
    // 订单锁定标记
    val locked: Boolean? = null,
    // 软删除标记
    val isDeleted: Boolean = false,
    // 软删除时间
    val deletedAt: Long = 0
)
