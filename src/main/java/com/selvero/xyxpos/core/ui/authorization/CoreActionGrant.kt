package com.selvero.xyxpos.core.ui.authorization

import com.selvero.xyxpos.core.data.staff.PosStaffAccount

/**
 * 授权成功后的结果。
 */
data class CoreActionGrant(
    val code: String,
    val context: CoreAuthorizationContext,
    val approver: PosStaffAccount?,
)
