/*
 * Holds completion options: table clearing, entered change amount, source tag and automatic flag.
 */
package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

data class OrderSettlementCompletionInput(
    val requireTableClear: Boolean,
    val enteredChangeAmount: BigDecimal?,
    val source: String,
    val automatic: Boolean
)
