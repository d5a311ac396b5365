/*
 * Carries just a title and a description text for a settings page.
 */
package com.selvero.xyxpos.setting.bean

data class PlaceholderSettingPageUiState(
    val title: String,
    val description: String,
)
