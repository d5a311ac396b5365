/*
 * Holds the title, group headings and row states for the KDS settings page: three timeout rows
 * under a titled, described group, then the station rows.
 */
package com.selvero.xyxpos.setting.bean

/**
 * Every field is required, so each caller that builds this must supply every row; copy() replaces
 * a single row.
 */
data class KdsSettingPageUiState(
    val title: String,
    val timeoutGroupTitle: String,
    val timeoutGroupDescription: String,
    val aboutToTimeoutRow: SettingRowUiState,
    val timeoutRow: SettingRowUiState,
    val seriousTimeoutRow: SettingRowUiState,
    val stationGroupTitle: String,
    val workModeRow: SettingRowUiState,
    val stationRow: SettingRowUiState,
    val voicePromptRow: SettingRowUiState,
    val mergeSameDishRow: SettingRowUiState,
    val orderTimeRangeRow: SettingRowUiState,
    val stallBindingRow: SettingRowUiState,
    val localSoldOutRow: SettingRowUiState,
)
