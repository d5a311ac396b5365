/*
 * Holds one extra charge recorded against an order, with every field nullable.
 */
package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

data class OrderAdditionalRecordEntity(
    val id: Long?,
    val status: Boolean?,
    val orderId: Long?,
    val additionalId: Long?,
    val additionalName: String?,
    val additionalAmount: BigDecimal?,
    val deptId: Long?,
    val createBy: String?,
    val createTime: String?,
)
