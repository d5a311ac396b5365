/*
 * Immutable state for a settings page: a title and its ordered rows.
 */
package com.selvero.xyxpos.setting.bean

data class CashDrawerSettingPageUiState(
    val title: String,
    val rows: List<SettingRowUiState>,
)
