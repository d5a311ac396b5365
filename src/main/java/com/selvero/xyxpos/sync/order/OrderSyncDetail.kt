/*
 * Holds one detail row of a synced order as an immutable value; only id and orderId are required,
 * and every other field may be null.
 */
package com.selvero.xyxpos.sync.order

data class OrderSyncDetail(
    val id: Long,
    val orderId: Long,
    val sourceSn: String?,
    val source: String?,
    val lotNum: Int?,
    val lotTime: String?,
    val action: String?,
    val remark: String?,
    val approveStatus: String?,
    val auditName: String?,
    val auditTime: String?,
    val deptId: Long?,
    val createBy: String?,
    val updateBy: String?,
    val createTime: String?,
    val updateTime: String?
)
