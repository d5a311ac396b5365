/*
 * Device ID, shop and hardware SN of a binding accepted by resolveTrustedDeviceBindingIdentity.
 */
package com.selvero.xyxpos.ordersystem.device

internal data class TrustedDeviceBindingIdentity(
    val deviceId: Long,
    val sn: String,
    val shopId: Long
)
