package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.order.OrderInfoEntity

/**
 * Project code that the desk snapshot reaches as `WindowCompat` (not AndroidX's): the order in
 * which a desk's live orders are listed.
 */
object WindowCompat {
    /** A desk's orders oldest first (creation time, then id), as the order DAOs list rows. */
    @JvmStatic
    fun resolve(orders: List<OrderInfoEntity>): List<OrderInfoEntity> =
        orders.sortedWith(compareBy<OrderInfoEntity>({ it.createTime }, { it.id }))
}
