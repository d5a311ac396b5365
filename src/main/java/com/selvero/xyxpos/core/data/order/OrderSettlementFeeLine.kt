/*
 * Immutable fee row with a BigDecimal amount; the display flags default to off.
 */
package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

data class OrderSettlementFeeLine(
    val id: String,
    val label: String,
    val amount: BigDecimal,
    val highlight: Boolean = false,
    val actionText: String? = null,
    val expandable: Boolean = false
)
