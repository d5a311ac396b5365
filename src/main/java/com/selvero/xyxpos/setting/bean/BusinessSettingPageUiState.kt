/*
 * Immutable state for the business settings page, grouped into basic, ordering, sync and
 * data-reset sections, each with a title plus rows or option groups.
 */
package com.selvero.xyxpos.setting.bean

/**
 * Each show flag sits beside content that is not nullable, so hidden sections must still be built.
 */
data class BusinessSettingPageUiState(
    val title: String,
    val basicGroupTitle: String,
    val basicRows: List<SettingRowUiState>,
    val orderGroupTitle: String,
    val showOrderingSettings: Boolean,
    val areaRow: SettingRowUiState,
    val sourceGroup: SettingOptionGroupUiState,
    val tableRangeGroup: SettingOptionGroupUiState,
    val showTableRangeGroup: Boolean,
    val voicePromptRow: SettingRowUiState,
    val syncGroupTitle: String,
    val syncRow: SettingRowUiState,
    val dataResetGroupTitle: String,
    val dataResetRow: SettingRowUiState,
    val tableResetRow: SettingRowUiState,
    val showDataResetAction: Boolean,
)
