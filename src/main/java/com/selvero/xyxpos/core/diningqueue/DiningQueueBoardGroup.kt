/*
 * A named board group of parties. Either party-size bound may be null.
 */
package com.selvero.xyxpos.core.diningqueue

data class DiningQueueBoardGroup(
    val name: String,
    val minPeople: Int?,
    val maxPeople: Int?,
    val numbers: List<DiningQueueBoardParty>
)
