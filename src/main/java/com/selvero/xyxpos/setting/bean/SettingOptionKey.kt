package com.selvero.xyxpos.setting.bean

import com.selvero.xyxpos.core.ui.card.AppCardBackgroundLevel

/**
 * Selectable options on the general and business pages. The option click and the order source
 * mapping dispatch on the ordinal, so the order is fixed: font sizes, card background levels,
 * order sources, table range.
 */
enum class SettingOptionKey(val permissionCode: String?) {
    FONT_SIZE_DEFAULT(null),
    FONT_SIZE_LARGE(null),
    FONT_SIZE_EXTRA_LARGE(null),
    CARD_BACKGROUND_DEFAULT(null),
    CARD_BACKGROUND_DEEP(null),
    CARD_BACKGROUND_DEEPEST(null),
    ORDER_SOURCE_ALL("pos_settings_business"),
    ORDER_SOURCE_KIOSK("pos_settings_business"),
    ORDER_SOURCE_PAD("pos_settings_business"),
    ORDER_SOURCE_MOBILE_QUICK_ORDER("pos_settings_business"),
    ORDER_SOURCE_MOBILE_TABLE_ORDER("pos_settings_business"),
    ORDER_SOURCE_THIRD_PARTY_DELIVERY("pos_settings_business"),
    TABLE_RANGE_ALL("pos_settings_business"),
    TABLE_RANGE_SELECTED_AREA_ONLY("pos_settings_business"),
    ;

    /**
     * The card background level a card background option stands for, in the order of
     * AppCardBackgroundLevel; null for every other option.
     */
    val cardBackgroundLevel: AppCardBackgroundLevel?
        get() = if (ordinal in CARD_BACKGROUND_DEFAULT.ordinal..CARD_BACKGROUND_DEEPEST.ordinal) {
            AppCardBackgroundLevel.entries.getOrNull(ordinal - CARD_BACKGROUND_DEFAULT.ordinal)
        } else {
            null
        }
}
