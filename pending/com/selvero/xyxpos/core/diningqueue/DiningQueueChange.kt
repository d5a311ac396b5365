package com.selvero.xyxpos.core.diningqueue

data class DiningQueueChange(
    val tickets: List<DiningQueueTicket>,
    val counters: List<DiningQueueCounter>?,
    val values: List<DiningQueueValueAccount>,
    val deletedTicketIds: List<Long> = emptyList()
) {
    /**
     * A values-only change: counters are null rather than an empty list.
     */
    constructor(
        values: List<DiningQueueValueAccount>
    ) : this(emptyList(), null, values, emptyList())
}
