/*
 * Groups titled options with an optional description, an optional group action and a maxPerRow
 * value.
 */
package com.selvero.xyxpos.setting.bean

data class SettingOptionGroupUiState(
    val title: String,
    val description: String? = null,
    val options: List<SettingOptionUiState>,
    val maxPerRow: Int,
    val groupAction: SettingRowAction? = null
) {
    /**
     * Shortcut constructor: sets the fixed description text below and leaves groupAction null.
     */
    constructor(
        title: String,
        options: List<SettingOptionUiState>,
        maxPerRow: Int
    ) : this(
        title = title,
        description = "部分界面在超大字体下可能会存在显示异常问题，请谨慎选择",
        options = options,
        maxPerRow = maxPerRow,
        groupAction = null
    )
}
