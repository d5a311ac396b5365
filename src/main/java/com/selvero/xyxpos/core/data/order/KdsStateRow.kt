package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

/** One KDS process row of a [KdsStateSnapshot]. */
data class KdsStateRow(
    val itemId: Long,
    val quantity: BigDecimal,
    val process: String,
    val changedAt: String,
    val operatorName: String?,
    val completedEventId: String,
    val pickupReadyAt: String,
)
