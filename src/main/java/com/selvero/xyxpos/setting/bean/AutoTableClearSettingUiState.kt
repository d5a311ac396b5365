package com.selvero.xyxpos.setting.bean

/**
 * Automatic table clearing after checkout: delay in minutes and on/off.
 */
data class AutoTableClearSettingUiState(
    val delayMinutes: Int,
    val enabled: Boolean,
)
