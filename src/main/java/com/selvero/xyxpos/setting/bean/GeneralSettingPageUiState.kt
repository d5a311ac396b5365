/*
 * Immutable state for the general settings page: row lists around the font-size and
 * card-background option groups, plus a flag for the background settings.
 */
package com.selvero.xyxpos.setting.bean

data class GeneralSettingPageUiState(
    val title: String,
    val showBackgroundSettings: Boolean,
    val topRows: List<SettingRowUiState>,
    val fontSizeGroup: SettingOptionGroupUiState,
    val cardBackgroundGroup: SettingOptionGroupUiState,
    val middleRows: List<SettingRowUiState>,
    val actionRows: List<SettingRowUiState>,
)
