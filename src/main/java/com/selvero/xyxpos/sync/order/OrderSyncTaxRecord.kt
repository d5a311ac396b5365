/*
 * Immutable per-order tax line carried in order sync data, with every field except the id and
 * order id nullable.
 */
package com.selvero.xyxpos.sync.order

import java.math.BigDecimal

data class OrderSyncTaxRecord(
    val id: Long,
    val status: Boolean?,
    val orderId: Long,
    val taxId: Long?,
    val taxName: String?,
    val taxAmount: BigDecimal?,
    val deptId: Long?,
    val createBy: String?,
    val createTime: String?
)
