/*
 * Point-in-time queue state: intake flag, waiting and past tickets, screen flag, and recall wait
 * counts per key.
 */
package com.selvero.xyxpos.core.diningqueue

data class DiningQueueSnapshot(
    val accepting: Boolean,
    val waiting: List<DiningQueueTicket>,
    val history: List<DiningQueueTicket>,
    val nextIssueStartsFromZero: Boolean,
    val screenEnabled: Boolean?,
    val recallWaitCounts: Map<String, Int>,
)
