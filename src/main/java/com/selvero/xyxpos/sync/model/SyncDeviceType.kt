package com.selvero.xyxpos.sync.model

/**
 * Role a device plays in the shop. The files name these values in several sets; this enum holds
 * all of them. The name is what is stored and sent.
 */
enum class SyncDeviceType {
    POS,
    SUB_DEVICE,
    LEADER,
    AD_DISPLAY,
    DINING_QUEUE,
    CASHIER,
    KDS,
    SERVER,
    ORDER_KIOSK,
    AD,
    ADVERTISEMENT,
    ORDERING,
    KITCHEN,
    ORDER_MENU,
    KITCHEN_DISPLAY,
    MOBILE_STORE,
    DINING_QUEUE_TERMINAL;

    /** Only a cashier POS can be the shop's master. */
    fun canServeAsMaster(): Boolean = this == POS || this == CASHIER
}
