/*
 * Wraps the set of order receive sources enabled for one shop.
 */
package com.selvero.xyxpos.core.data.order

data class OrderReceiveSourcePreferences(
    val sources: Set<OrderReceiveSource>
)
