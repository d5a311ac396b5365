/*
 * Input for an unbind; deviceId may be null, and no field is checked on construction.
 */
package com.selvero.xyxpos.core.device

data class CoreDeviceUnbindRequest(
    val shopId: Long,
    val deviceId: Long?,
    val sn: String
)
