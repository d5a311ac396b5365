package com.selvero.xyxpos.core.data.order

/**
 * An order source the device accepts orders from, as chosen in the business settings. ALL accepts
 * every source; [persistedName] is what the preference store keeps.
 */
enum class OrderReceiveSource(val persistedName: String) {
    ALL("ALL"),
    KIOSK("KIOSK"),
    PAD("PAD"),
    MOBILE_QUICK_ORDER("MOBILE_QUICK_ORDER"),
    MOBILE_TABLE_ORDER("MOBILE_TABLE_ORDER"),
    THIRD_PARTY_DELIVERY("THIRD_PARTY_DELIVERY")
}
