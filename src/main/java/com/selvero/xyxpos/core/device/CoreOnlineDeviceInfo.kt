/*
 * Value record of one online device for a shop. deviceId may be null.
 */
package com.selvero.xyxpos.core.device

data class CoreOnlineDeviceInfo(
  val shopId: Long,
  val sn: String,
  val deviceId: Long?,
  val ipText: String,
  val lastSeenMillis: Long,
  val displayName: String
)
