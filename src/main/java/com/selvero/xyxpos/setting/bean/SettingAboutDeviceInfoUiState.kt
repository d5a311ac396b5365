/*
 * Holds device and app details as display-ready strings; nothing here formats or parses them.
 */
package com.selvero.xyxpos.setting.bean

data class SettingAboutDeviceInfoUiState(
    val model: String,
    val serialNumber: String,
    val wlanMacAddress: String,
    val bluetoothMacAddress: String,
    val ipAddress: String,
    val appVersion: String,
    val firmwareVersion: String,
)
