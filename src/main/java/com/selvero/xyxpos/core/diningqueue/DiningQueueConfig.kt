/*
 * Holds the queue rules and the party-size groups, and picks the group for a new ticket.
 */
package com.selvero.xyxpos.core.diningqueue

data class DiningQueueConfig(
    val rules: DiningQueueRules,
    val groups: List<DiningQueueGroup>
) {
    /**
     * Take groups 1..2 and 5..6. For 3 guests no range matches, so the first group with max at
     * least 3 is used, which is 5..6. For 9 guests the last group is used. With selfService,
     * either case returns null.
     */
    fun groupForIssue(guests: Int, selfService: Boolean): DiningQueueGroup? {
        if (guests <= 0) return null
        val exact = groups.firstOrNull { guests in it.minPeople..it.maxPeople }
        if (exact != null || selfService) return exact
        return groups.firstOrNull { guests <= it.maxPeople } ?: groups.lastOrNull()
    }
}
