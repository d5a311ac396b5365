/*
 * Immutable record for a shop additional-fee row, with money values held as BigDecimal. Every
 * field except id is nullable, so callers must handle absent values.
 */
package com.selvero.xyxpos.core.data.shop

import java.math.BigDecimal

data class ShopAdditionalFeeEntity(
    val id: Long,
    val name: String?,
    val paymentType: String?,
    val paymentValue: BigDecimal?,
    val applicableType: String?,
    val status: Boolean?,
    val feeLimit: BigDecimal?,
    val chargeType: String?,
    val purchasesOver: BigDecimal?,
    val gst: Boolean?,
    val service: Boolean?,
    val deptId: Long?,
    val createBy: String?,
    val createTime: String?,
    val updateBy: String?,
    val updateTime: String?,
    val 费用: BigDecimal?,
)
