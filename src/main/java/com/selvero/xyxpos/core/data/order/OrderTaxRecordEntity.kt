/*
 * Holds one tax line recorded against an order, with every field nullable and no validation.
 */
package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

data class OrderTaxRecordEntity(
    val id: Long?,
    val status: Boolean?,
    val orderId: Long?,
    val taxId: Long?,
    val taxName: String?,
    val taxAmount: BigDecimal?,
    val deptId: Long?,
    val createBy: String?,
    val createTime: String?,
)
