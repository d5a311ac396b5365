/*
 * Report record tied to a desk: diners, remark, close time, status and audit fields, every one
 * nullable.
 */
package com.selvero.xyxpos.core.data.order

data class OrderReportDeskRecord(
    val createBy: String?,
    val createTime: String?,
    val updateBy: String?,
    val updateTime: String?,
    val id: Long?,
    val deskId: Long?,
    val dinerNumber: Int?,
    val remark: String?,
    val closeTime: String?,
    val status: Boolean?,
    val deptId: Long?,
)
