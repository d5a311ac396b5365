/*
 * Row shape for a held order, with nullable display fields and soft-delete state; a new row
 * defaults to isDeleted false and deletedAt 0.
 */
package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

data class HoldOrderEntity(
    val id: Long,          // holdId
    val deptId: Long?,   // 部门ID
    val orderType: String?, // 订单类型
    val tableName: String?, // 桌台名称
    val waiterName: String?, // 服务员名称
    val totalAmount: BigDecimal?, // 总金额
    val itemCount: Int?,     // 商品总数
    val remark: String?,    // 备注
    val createTime: String?, // 创建时间
    val isDeleted: Boolean = false,
    val deletedAt: Long = 0L,
) {
    /**
     * Omits the deletion fields and passes false and 0L explicitly, matching the primary
     * constructor's defaults.
     */
    constructor(
        id: Long,
        deptId: Long?,
        orderType: String?,
        tableName: String?,
        waiterName: String?,
        totalAmount: BigDecimal?,
        itemCount: Int?,
        remark: String?,
        createTime: String?
    ) : this(id, deptId, orderType, tableName, waiterName, totalAmount, itemCount, remark, createTime, false, 0L)
}
