/*
 * Groups device cards under a key and title; description and emptyText default to null, but
 * actionText must be given.
 */
package com.selvero.xyxpos.setting.bean

data class SettingDeviceGroupUiState(
    val groupKey: SettingDeviceGroupKey,
    val title: String,
    val description: String? = null,
    val actionText: String?,
    val devices: List<SettingDeviceCardUiState>,
    val emptyText: String? = null,
)
