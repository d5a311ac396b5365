/*
 * One display-mode choice with its config key, texts and selection flag.
 */
package com.selvero.xyxpos.setting.bean

data class SettingDisplayModeUiState(
    val optionKey: SettingScreenConfig,
    val title: String,
    val description: String,
    val selected: Boolean
)
