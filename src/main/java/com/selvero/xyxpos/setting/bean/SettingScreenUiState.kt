/*
 * Gathers the whole settings screen state: navigation entries plus one state per page.
 */
package com.selvero.xyxpos.setting.bean

/**
 * No field has a default; the printer and payment terminal pages share one list type, as do the
 * scale and card reader pages.
 */
data class SettingScreenUiState(
    val navigationItems: List<SettingNavigationItemUiState>,
    val generalPage: GeneralSettingPageUiState,
    val businessPage: BusinessSettingPageUiState,
    val kdsPage: KdsSettingPageUiState,
    val devicePage: SettingShopDevicePageUiState,
    val printerPage: DeviceListSettingPageUiState,
    val cashDrawerPage: CashDrawerSettingPageUiState,
    val paymentTerminalPage: DeviceListSettingPageUiState,
    val customerDisplayPage: CustomerDisplaySettingPageUiState,
    val aboutPage: AboutSettingPageUiState,
    val scalePage: PlaceholderSettingPageUiState,
    val cardReaderPage: PlaceholderSettingPageUiState,
    val tableClearSettings: AutoTableClearSettingUiState?
)
