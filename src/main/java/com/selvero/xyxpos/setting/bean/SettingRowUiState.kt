/*
 * Immutable display state for one settings row.
 */
package com.selvero.xyxpos.setting.bean

/**
 * Only title is required; other fields default to absent text, NORMAL tone, enabled and no switch
 * or action.
 */
data class SettingRowUiState(
    val title: String,
    val subtitle: String? = null,
    val valueText: String? = null,
    val statusText: String? = null,
    val statusTone: SettingStatusTone = SettingStatusTone.NORMAL,
    val actionText: String? = null,
    val showChevron: Boolean = false,
    val enabled: Boolean = true,
    val titleHighlighted: Boolean = false,
    val switchChecked: Boolean? = null,
    val rowAction: SettingRowAction? = null
)
