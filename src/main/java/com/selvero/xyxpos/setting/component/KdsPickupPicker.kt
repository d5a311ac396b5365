package com.selvero.xyxpos.setting.component

/**
 * Picker open in the KDS pickup settings: the auto-call rule, the local voice language, the
 * language of the pickup screens, or the pickup screens themselves.
 */
enum class KdsPickupPicker {
    AUTO_RULE,
    LOCAL_LANGUAGE,
    SCREEN_LANGUAGE,
    SCREENS,
}
