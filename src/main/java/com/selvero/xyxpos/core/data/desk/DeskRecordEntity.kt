package com.selvero.xyxpos.core.data.desk

/**
 * Only memberId, memberText, serviceStaffText, isDeleted and deletedAt have defaults; every other
 * field must be passed, even as null.
 */
data class DeskRecordEntity(
    val id: Long?,
    val deskId: Long?,
    val dinerNumber: Int?,
    val orderId: Long?,
    val memberId: Long? = null,
    val memberText: String? = null,
    val serviceStaffText: String? = null,
    val openDeskRemarkText: String?,
    val closeTime: String?,
    val status: Boolean?,
    val deptId: Long?,
    val orderFlowStatus: String?,
    val deskFlowStatus: String?,
    val orderType: String?,
    val createBy: String?,
    val createTime: String?,
    val updateBy: String?,
    val updateTime: String?,
    val isDeleted: Boolean = false,
    val deletedAt: Long = 0L
)
