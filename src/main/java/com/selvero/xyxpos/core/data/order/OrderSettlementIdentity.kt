/*
 * Records who settles an order; the user id and name are nullable.
 */
package com.selvero.xyxpos.core.data.order

data class OrderSettlementIdentity(
    val settleUserId: Long?,
    val settleSource: String,
    val autoSettle: Boolean,
    val settleUserName: String?
)
