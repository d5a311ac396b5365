/*
 * Immutable value holding a device's nullable binding fields, compared by value as a data class.
 */
package com.selvero.xyxpos.ordersystem.device

data class DeviceBindingFieldSnapshot(
    val deviceId: Long?,
    val sn: String?,
    val name: String?,
    val type: String?,
    val bind: Boolean?,
    val host: Boolean?,
    val shopId: Long?,
    val isLocal: Boolean?
)
