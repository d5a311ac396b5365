/*
 * Pairs a marker key and its raw stored value with an optional order id.
 */
package com.selvero.xyxpos.core.data.order

data class OrderSyncRequiredMarkerCorruption(
    val key: String,
    val orderId: Long?,
    val rawValue: String,
)
