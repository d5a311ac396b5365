package com.selvero.xyxpos.setting.bean

/**
 * Parts of the locally stored settings that a section reads before it shows its rows.
 */
enum class SettingLocalSnapshotPart {
    SYSTEM,
    BUSINESS_FLOW,
    BUSINESS_PREFERENCES,
    TABLE_AREA,
    KDS_TIMEOUT,
    KDS_STATION,
    CASH_DRAWER,
    CUSTOMER_DISPLAY,
    ABOUT,
}
