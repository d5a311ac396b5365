package com.selvero.xyxpos.core.data.order

/**
 * The revision an order takes on its next change. A null revision becomes 1, and the cap at
 * Int.MAX_VALUE keeps the +1 from overflowing.
 */
fun nextOrderRevision(revision: Int?): Int {
    val current = revision ?: 0
    check(current < Int.MAX_VALUE) { "订单版本已达上限" }
    return current + 1
}
