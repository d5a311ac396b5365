/*
 * One option in a group: its key, label text and selected flag.
 */
package com.selvero.xyxpos.setting.bean

data class SettingOptionUiState(
    val optionKey: SettingOptionKey,
    val label: String,
    val selected: Boolean
)
