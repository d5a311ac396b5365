/*
 * Report record of a dish return: order, detail, item and goods ids, a decimal count and reason,
 * all nullable.
 */
package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

data class OrderReportDishReturnRecord(
    val id: Long?,
    val orderId: Long?,
    val orderDetailId: Long?,
    val orderItemId: Long?,
    val goodsId: Long?,
    val count: BigDecimal?,
    val reason: String?,
    val createBy: String?,
    val createTime: String?,
    val deptId: Long?,
)
