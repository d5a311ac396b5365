/*
 * Pairs an optional import ack with an optional order sync bundle.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.OrderSyncBundle

internal data class OrderCommandMemoryConfirmation(
    val ack: OrderTaskImportAck? = null,
    val snapshot: OrderSyncBundle? = null
)
