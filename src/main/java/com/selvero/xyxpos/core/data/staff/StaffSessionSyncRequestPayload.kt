package com.selvero.xyxpos.core.data.staff

/** 副机请求主机下发当前在线会话快照的载荷。 */
internal data class StaffSessionSyncRequestPayload(
  val requestId: String,
  val requesterSn: String,
  val sentAtMillis: Long,
)
