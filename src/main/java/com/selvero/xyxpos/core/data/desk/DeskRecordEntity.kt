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
) {
    /** A live record whose desk is still in use (USING, DINING or TO_BE_CLEANED). */
    fun isRuntimeActive(): Boolean = !isDeleted && deskFlowStatus in RUNTIME_ACTIVE_DESK_FLOW_STATES

    companion object {
        /** The desk flow states that the active-record queries (DeskRecordDao) select. */
        val RUNTIME_ACTIVE_DESK_FLOW_STATES = setOf("USING", "DINING", "TO_BE_CLEANED")
    }
}
