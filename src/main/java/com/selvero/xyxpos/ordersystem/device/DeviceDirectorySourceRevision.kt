/*
 * Immutable value pairing a shop id with an epoch, a leader and a revision.
 */
package com.selvero.xyxpos.ordersystem.device

internal data class DeviceDirectorySourceRevision(
    val shopId: Long,
    val epoch: Long,
    val leader: String,
    val revision: String
)
