package com.selvero.xyxpos.setting

/**
 * Setting 页面的业务偏好配置。
 */
data class SettingBusinessPreferences(
    val orderSourceOptions: Set<DisplayOrderSourceOption>,
    val orderVoicePromptEnabled: Boolean,
)
