/*
 * Immutable state for a settings page: a title and its ordered rows.
 */
package com.selvero.xyxpos.setting.bean

data class AboutSettingPageUiState(
    val title: String,
    val rows: List<SettingRowUiState>,
)
