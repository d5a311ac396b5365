/*
 * Its defaults, false and null, mean no acknowledgement and no measured round trip.
 */
package com.selvero.xyxpos.sync.presence

data class DeviceHeartbeatAckResult(
    val acknowledged: Boolean = false,
    val roundTripMillis: Long? = null
)
