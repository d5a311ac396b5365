package com.selvero.xyxpos.setting.bean

/**
 * Colour tone of a row's or device card's status text.
 */
enum class SettingStatusTone {
    NORMAL,
    SUCCESS,
    WARNING,
}
