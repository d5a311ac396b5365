/*
 * Fixed settings for the local device: its serial, display name, channel and device types, and two
 * LAN port numbers stored as plain Int with no range check.
 */
package com.selvero.xyxpos.sync.model

data class SyncLocalDeviceConfig(
    val sn: String,
    val displayName: String,
    val channelType: SyncChannelType,
    val deviceType: SyncDeviceType,
    val lanBroadcastPort: Int,
    val lanTcpPort: Int,
)
