/*
 * Plain record of one device's read-time sync role; isHost and both master fields may be null.
 */
package com.selvero.xyxpos.sync.model

data class SyncRuntimeReadRole(
    val sn: String,
    val isHost: Boolean?,
    val deviceType: SyncDeviceType,
    val masterRevision: Long,
    val masterSn: String?,
    val selectedMasterRevision: Long?,
    val ready: Boolean
)
