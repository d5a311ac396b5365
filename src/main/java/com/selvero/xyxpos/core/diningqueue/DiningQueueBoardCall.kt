/*
 * Value record of the current board call and its spoken announcement text.
 */
package com.selvero.xyxpos.core.diningqueue

data class DiningQueueBoardCall(
    val id: String,
    val number: String,
    val announcementText: String
)
