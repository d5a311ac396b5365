/*
 * Load state of the shop device list page.
 */
package com.selvero.xyxpos.setting.bean

/**
 * The defaults describe an idle, error-free, empty list.
 */
data class SettingShopDevicePageUiState(
    val loading: Boolean = false,
    val errorMessage: String? = null,
    val devices: List<SettingShopDeviceUiState> = emptyList()
)
