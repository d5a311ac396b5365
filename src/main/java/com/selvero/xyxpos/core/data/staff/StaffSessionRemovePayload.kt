package com.selvero.xyxpos.core.data.staff

/** 移除单个员工会话的通知载荷。 */
data class StaffSessionRemovePayload(
  val staffId: Long,
  val sessionId: String,
  val sn: String,
  val reason: String,
  val removedAtMillis: Long,
)
