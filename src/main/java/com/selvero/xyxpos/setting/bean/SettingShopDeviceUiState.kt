/*
 * Display state of one shop device, pairing preformatted texts with raw identifiers.
 */
package com.selvero.xyxpos.setting.bean

/**
 * deviceId may be null; the host, current-device, master and unbind flags all default to false.
 */
data class SettingShopDeviceUiState(
    val name: String,
    val snText: String,
    val ipText: String,
    val usageText: String,
    val inUse: Boolean,
    val deviceTypeText: String,
    val roleText: String,
    val deviceId: Long? = null,
    val sn: String,
    val deviceTypeCode: String = "",
    val isHost: Boolean = false,
    val isCurrentDevice: Boolean = false,
    val canSetMaster: Boolean = false,
    val showSetMaster: Boolean = false,
    val unbindPending: Boolean = false,
    val appVersion: String = ""
)
