package com.selvero.xyxpos.core.diningqueue

data class DiningQueueGroup(
    val id: Long,
    val deskModelId: Long,
    val name: String,
    val prefix: String,
    val minPeople: Int,
    val maxPeople: Int,
    val deskIds: Set<Long>,
) {
    // Capacity of a desk in this group, or null when the desk or its model does not belong to it.
    fun configuredDeskCapacity(
        deskId: Long,
        deskModelId: Long?,
        capacity: Int?,
    ): Int? {
        // A null deskModelId never matches, since this group's model id is non-null.
        if (deskId !in deskIds || deskModelId != this.deskModelId) return null
        // Unset capacity falls back to maxPeople.
        return capacity ?: maxPeople
    }
}
