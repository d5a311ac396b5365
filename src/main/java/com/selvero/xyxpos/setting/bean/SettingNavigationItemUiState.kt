/*
 * Links a settings section to its title and drawable resource icon.
 */
package com.selvero.xyxpos.setting.bean

import androidx.annotation.DrawableRes

data class SettingNavigationItemUiState(
    val section: SettingSection,
    val title: String,
    @DrawableRes val iconRes: Int
)
