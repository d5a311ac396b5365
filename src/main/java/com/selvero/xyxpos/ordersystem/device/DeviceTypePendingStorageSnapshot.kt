/*
 * Pairs a stored body string with a string of corrupt bodies.
 */
package com.selvero.xyxpos.ordersystem.device

internal data class DeviceTypePendingStorageSnapshot(
    val body: String,
    val corruptBodies: String
)
