package com.selvero.xyxpos.setting

import com.selvero.xyxpos.setting.bean.SettingOptionKey

/**
 * Setting 页面的业务偏好配置。
 */
data class SettingBusinessPreferences(
    val orderSourceOptions: Set<SettingOptionKey>,
    val orderVoicePromptEnabled: Boolean,
)
