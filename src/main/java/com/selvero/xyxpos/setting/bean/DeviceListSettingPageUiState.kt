/*
 * Device groups with a readiness flag and a nullable load error message.
 */
package com.selvero.xyxpos.setting.bean

data class DeviceListSettingPageUiState(
    val title: String,
    val groups: List<SettingDeviceGroupUiState>,
    val contentReady: Boolean,
    val loadErrorMessage: String?,
)
