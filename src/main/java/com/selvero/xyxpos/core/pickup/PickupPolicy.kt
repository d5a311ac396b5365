/*
 * Decides whether a pickup call may still be announced for the current shop.
 */
package com.selvero.xyxpos.core.pickup


object PickupPolicy {
    fun canPlay(
        call: PickupCall,
        shopId: Long,
        nowMillis: Long,
        nowNanos: Long = System.nanoTime()
    ): Boolean {
        if (call.shopId != shopId || call.id.isBlank()) return false
        if (Preconditions.callNumber(call.orderId, call.deskName, call.takeNo, call.orderSn).isBlank()) return false
        if (call.createdAt <= 0) return false
        val deadline = call.playbackDeadlineNanos
        return if (deadline != null) {
            // A deadline must lie 0 to 15 s ahead: 3 s ahead passes, 1 ns past fails.
            deadline - nowNanos in 0..15_000_000_000L
        } else {
            // Else the call must be at most 15 s old.
            nowMillis - call.createdAt in 0..15_000L
        }
    }
}
