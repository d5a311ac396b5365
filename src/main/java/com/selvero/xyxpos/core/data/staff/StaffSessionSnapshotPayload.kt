package com.selvero.xyxpos.core.data.staff

/** 主机返回给一台副机的最新在线会话快照。 */
data class StaffSessionSnapshotPayload(
  val requestId: String,
  val masterSn: String,
  val generatedAtMillis: Long,
  val sessions: List<PosStaffLoginSession>,
  val removedSessionIds: Map<String, Long>,
)
