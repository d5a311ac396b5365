package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.math.BigDecimal

/**
 * Order-line quantity rules that callers reach as `HandlerCompat`.
 */
object HandlerCompat {
    /**
     * Captures the terminal-status refresh of the current order-sync source (wired by the sync
     * service at start); OrderOperationFailureRecovery runs it after a failed order operation.
     */
    @Volatile
    var captureTerminalRefresh: ((CoreRoomDatabase, ShopDataScopeToken) -> OrderTerminalRefreshSource)? = null

    /**
     * Supplies the master's current term for a scope (wired at start with the same supplier as the
     * goods-status commands); the shift session encodes a confirmed shift only under one term.
     */
    @Volatile
    var currentTerm: ((ShopDataScopeToken) -> String?)? = null

    /**
     * The portions a stored quantity counts for: a weighed dish with a positive weight counts once,
     * any other line its whole quantity; a missing or non-positive quantity counts nothing.
     */
    @JvmStatic
    fun operationCount(quantity: BigDecimal?, weightDishes: Boolean?): Int {
        val value = quantity?.takeIf { it.signum() > 0 } ?: return 0
        return if (weightDishes == true) 1 else value.toInt()
    }

    /**
     * A stored quantity is never negative, and only a weighed dish may hold a fraction.
     */
    @JvmStatic
    fun isValidStoredQuantity(quantity: BigDecimal?, weightDishes: Boolean?): Boolean {
        val value = quantity ?: return false
        if (value.signum() < 0) return false
        return weightDishes == true || value.stripTrailingZeros().scale() <= 0
    }
}
