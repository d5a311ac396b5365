/*
 * Immutable snapshot of one device's runtime state; deviceId, deviceTypeCode and isHost may be
 * null, while unbindPending defaults to false.
 */
package com.selvero.xyxpos.core.device

data class CoreDeviceRuntimeInfo(
    val sn: String,
    val deviceId: Long?,
    val displayName: String,
    val deviceTypeCode: String?,
    val ipText: String,
    val isHost: Boolean?,
    val isLocal: Boolean,
    val isOnline: Boolean,
    val unbindPending: Boolean = false,
    val appVersion: String = ""
)
