package com.selvero.xyxpos.setting.bean

/**
 * Settings page sections in navigation order. Callers dispatch on the ordinal, and the route's
 * "section" query parameter is matched against the names, ignoring case.
 */
enum class SettingSection {
    GENERAL,
    BUSINESS,
    KDS,
    DEVICE,
    PRINTER,
    CASH_DRAWER,
    PAYMENT_TERMINAL,
    ELECTRONIC_SCALE,
    CARD_READER,
    CUSTOMER_DISPLAY,
    ABOUT,
}
