/*
 * Reports a peer device's backend id, serial number and remaining memory.
 */
package com.selvero.xyxpos.core.data.order

data class PeerDeviceOnlineStatus(
    val backendDeviceId: Long,
    val deviceSn: String,
    val remainingMemory: Long
)
