/*
 * Holds per-shop order flow options, which default to no automatic table clearing.
 */
package com.selvero.xyxpos.core.data.shop

data class ShopOrderFlowSettings(
    val autoTableClearEnabled: Boolean = false,
    val autoTableClearDelayMinutes: Int = 0,
    val includeMemberBalanceInHandover: Boolean = true
)
