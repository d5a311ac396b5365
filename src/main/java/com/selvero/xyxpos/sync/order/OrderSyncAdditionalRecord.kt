/*
 * Holds one immutable record linked to an order by orderId; every field except id and orderId may
 * be null.
 */
package com.selvero.xyxpos.sync.order

import java.math.BigDecimal

data class OrderSyncAdditionalRecord(
    val id: Long,
    val status: Boolean?,
    val orderId: Long,
    val additionalId: Long?,
    val additionalName: String?,
    val additionalAmount: BigDecimal?,
    val deptId: Long?,
    val createBy: String?,
    val createTime: String?,
)
