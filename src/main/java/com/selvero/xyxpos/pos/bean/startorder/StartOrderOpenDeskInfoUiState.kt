/*
 * Immutable open-desk form values: display texts alongside nullable ids, where serviceStaffId and
 * quickOrderDeskRecordId default to null but memberId must be passed.
 */
package com.selvero.xyxpos.pos.bean.startorder

data class StartOrderOpenDeskInfoUiState(
    val memberId: Long?,
    val memberText: String,
    val serviceStaffId: Long? = null,
    val serviceStaffText: String,
    val guestCountText: String,
    val remarkText: String,
    val quickOrderDeskRecordId: Long? = null
)
