package com.selvero.xyxpos.core.device

/** 本机设备运行时信息快照。 */
data class CoreLocalDeviceRuntimeInfo(
    val shopId: Long,
    val bindingGeneration: Long,
    val sn: String,
    val displayName: String?,
    val deviceTypeCode: String?,
    val isHost: Boolean?,
    val roleReady: Boolean,
    val isOnline: Boolean?,
)
