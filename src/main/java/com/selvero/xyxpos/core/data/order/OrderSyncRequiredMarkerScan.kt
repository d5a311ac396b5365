package com.selvero.xyxpos.core.data.order

/**
 * Holds a marker scan's result, with the markers read kept apart from any corrupt entries.
 */
data class OrderSyncRequiredMarkerScan(
    val markers: List<OrderSyncRequiredMarker>,
    val corruptions: List<OrderSyncRequiredMarkerCorruption>,
)
