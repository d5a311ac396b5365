/*
 * Pairs a device serial number with its backend device id.
 */
package com.selvero.xyxpos.ordersystem.device

data class DeviceUploadIdentity(
    val sn: String,
    val deviceId: Long,
)
