/*
 * A titled notice with its body held as separate lines.
 */
package com.selvero.xyxpos.setting.bean

data class SettingInfoNoticeUiState(
    val title: String,
    val lines: List<String>
)
