package com.selvero.xyxpos.sync.message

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
