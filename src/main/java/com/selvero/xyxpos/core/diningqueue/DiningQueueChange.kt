/*
 * Holds one batch of queue changes: tickets, optional counters, key-value rows and deleted ticket
 * ids.
 */
package com.selvero.xyxpos.core.diningqueue

import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity

internal data class DiningQueueChange(
    val tickets: List<DiningQueueTicket>,
    val counters: List<DiningQueueCounter>?,
    val values: List<CoreKeyValueEntity>,
    val deletedTicketIds: List<String> = emptyList()
) {
    /**
     * Builds a change that carries only values. counters is null, not empty.
     */
    constructor(
        values: List<CoreKeyValueEntity>
    ) : this(emptyList(), null, values, emptyList())
}
