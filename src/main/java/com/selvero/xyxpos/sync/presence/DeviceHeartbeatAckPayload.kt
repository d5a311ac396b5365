/*
 * Holds a heartbeat id, an acknowledgement time and two nullable snapshot fields that default to
 * null.
 */
package com.selvero.xyxpos.sync.presence

data class DeviceHeartbeatAckPayload(
    val heartbeatId: String,
    val acknowledgedAtMillis: Long,
    val replicaSnapshotRequired: Boolean? = null,
    val replicaSnapshotSession: String? = null
)
