/*
 * Holds one pickup call for an order, with a times count, a split sequence and an optional
 * playback deadline in nanoseconds.
 */
package com.selvero.xyxpos.core.pickup

data class PickupCall(
    val id: String,
    val shopId: Long,
    val orderId: Long,
    val takeNo: String,
    val createdAt: Long,
    val times: Int,
    val splitSequence: Int,
    val playbackDeadlineNanos: Long?,
    val deskName: String,
    val orderSn: String
)
