/*
 * Heartbeat message carrying the sender's SN, shop, host flag, device type and role revision, plus
 * its process start and send times.
 */
package com.selvero.xyxpos.sync.presence

import com.selvero.xyxpos.sync.model.SyncDeviceType

/**
 * Five fields are nullable with null defaults and may be omitted; every other field must be given.
 */
data class DeviceHeartbeatPayload(
    val heartbeatId: String,
    val sn: String,
    val shopId: Long,
    val isHost: Boolean,
    val deviceType: SyncDeviceType,
    val roleRevision: Long,
    val backendDeviceId: Long? = null,
    val remainingMemory: Long? = null,
    val processStartedAtMillis: Long,
    val sentAtMillis: Long,
    val authoritativeOnlineSns: Set<String>? = null,
    val deviceDirectoryRevision: String? = null,
    val replicaSnapshotSession: String? = null
)
