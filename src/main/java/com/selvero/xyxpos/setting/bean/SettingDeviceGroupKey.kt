package com.selvero.xyxpos.setting.bean

/**
 * Device groups on the printer and payment terminal pages. Ordinals 0 and 1 are the printer
 * groups, which need the printer permission.
 */
enum class SettingDeviceGroupKey {
    PRINTER_RECEIPT,
    PRINTER_LABEL,
    PAYMENT_SMART_SCAN,
    PAYMENT_EDC,
}
