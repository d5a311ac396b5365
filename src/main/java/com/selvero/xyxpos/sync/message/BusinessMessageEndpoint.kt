package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.sync.model.SyncDeviceType

/**
 * Kind of business endpoint a message comes from or is routed to; the name travels on the wire.
 */
enum class BusinessMessageEndpoint {
    POS,
    WAITER,
    SELF_ORDER,
    H5,
    KDS,
    AD_DISPLAY,
    DINING_QUEUE,
    UNKNOWN
}

/** The business endpoint a device of this type sends and receives business messages as. */
fun SyncDeviceType.toBusinessMessageEndpoint(): BusinessMessageEndpoint = when (this) {
    SyncDeviceType.POS, SyncDeviceType.CASHIER, SyncDeviceType.LEADER, SyncDeviceType.SERVER -> BusinessMessageEndpoint.POS
    SyncDeviceType.MOBILE_STORE -> BusinessMessageEndpoint.WAITER
    SyncDeviceType.ORDER_KIOSK, SyncDeviceType.ORDERING, SyncDeviceType.ORDER_MENU -> BusinessMessageEndpoint.SELF_ORDER
    SyncDeviceType.SUB_DEVICE, SyncDeviceType.KDS, SyncDeviceType.KITCHEN, SyncDeviceType.KITCHEN_DISPLAY -> BusinessMessageEndpoint.KDS
    SyncDeviceType.AD_DISPLAY, SyncDeviceType.AD, SyncDeviceType.ADVERTISEMENT -> BusinessMessageEndpoint.AD_DISPLAY
    SyncDeviceType.DINING_QUEUE, SyncDeviceType.DINING_QUEUE_TERMINAL -> BusinessMessageEndpoint.DINING_QUEUE
}
