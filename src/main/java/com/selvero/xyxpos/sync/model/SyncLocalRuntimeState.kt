/*
 * Snapshot of the local device's shop binding, identity, role and master revision; isHost and
 * serviceOnline can be null, which gives each a third value besides true and false.
 */
package com.selvero.xyxpos.sync.model

data class SyncLocalRuntimeState(
    val shopId: Long,
    val bindingGeneration: Long,
    val sn: String,
    val displayName: String,
    val deviceType: SyncDeviceType,
    val isHost: Boolean?,
    val roleReady: Boolean,
    val serviceOnline: Boolean?,
    val masterRevision: Long,
)
