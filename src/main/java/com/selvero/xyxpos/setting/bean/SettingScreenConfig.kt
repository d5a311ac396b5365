package com.selvero.xyxpos.setting.bean

/**
 * Customer display content modes offered on the settings page. The ordinal picks the
 * CustomerDisplayContentMode, so the order is fixed.
 */
enum class SettingScreenConfig {
    CUSTOMER_DISPLAY_COMBINED_CONTENT,
    CUSTOMER_DISPLAY_AD_ONLY,
    CUSTOMER_DISPLAY_ORDER_ONLY,
}
