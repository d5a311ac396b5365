/*
 * Describes one device card: name, enabled switch visibility and state, status text with its tone,
 * and description.
 */
package com.selvero.xyxpos.setting.bean

data class SettingDeviceCardUiState(
    val deviceId: Long,
    val name: String,
    val showEnabledSwitch: Boolean,
    val enabled: Boolean,
    val statusText: String,
    val statusTone: SettingStatusTone,
    val description: String,
)
