/*
 * Pairs a device ID with its serial, rejecting non-positive IDs and blank serials.
 */
package com.selvero.xyxpos.core.data.handover

data class HandoverShiftOpenSource(
    val deviceId: Long,
    val deviceSn: String
) {
    init {
        require(deviceId > 0L && deviceSn.isNotBlank())
    }
}
