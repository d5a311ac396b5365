/*
 * Immutable state holding a title, a list of display modes and one info notice.
 */
package com.selvero.xyxpos.setting.bean

data class CustomerDisplaySettingPageUiState(
    val title: String,
    val displayModes: List<SettingDisplayModeUiState>,
    val notice: SettingInfoNoticeUiState,
)
