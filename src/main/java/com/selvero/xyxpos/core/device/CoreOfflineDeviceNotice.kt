package com.selvero.xyxpos.core.device

/**
 * 设备离线提示。
 */
data class CoreOfflineDeviceNotice(
    val name: String,
    val deviceType: String,
    val eventId: Long,
)
