/*
 * One party shown on the board. desk stays null unless it is given.
 */
package com.selvero.xyxpos.core.diningqueue

data class DiningQueueBoardParty(
    val number: String,
    val group: String,
    val guests: Int,
    val desk: String? = null
)
