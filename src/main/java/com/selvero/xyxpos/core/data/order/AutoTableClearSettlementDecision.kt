/*
 * Pairs whether a table clear is required with an optional delay in minutes.
 */
package com.selvero.xyxpos.core.data.order

data class AutoTableClearSettlementDecision(
    val requireTableClear: Boolean,
    val delayMinutes: Int?
)
