package com.selvero.xyxpos.core.diningqueue

data class DiningQueueSnapshot(
    val accepting: Boolean,
    val waiting: List<DiningQueueTicketEntity>,
    val history: List<DiningQueueTicketEntity>,
    val nextIssueStartsFromZero: Boolean,
    val screenEnabled: Boolean?,
    val recallWaitCounts: Map<Long, Int>,
)
