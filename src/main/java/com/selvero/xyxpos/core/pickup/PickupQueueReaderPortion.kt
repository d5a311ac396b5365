/*
 * Holds one immutable record: a Long id, a BigDecimal quantity, and optional process and time
 * strings.
 */
package com.selvero.xyxpos.core.pickup

import java.math.BigDecimal

data class PickupQueueReaderPortion(
    val id: Long,
    val quantity: BigDecimal,
    val process: String?,
    val time: String?,
)
