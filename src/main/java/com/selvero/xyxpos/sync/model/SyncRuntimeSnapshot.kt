package com.selvero.xyxpos.sync.model

/**
 * 同步运行状态快照。
 */
data class SyncRuntimeSnapshot(
    val localConfig: SyncLocalDeviceConfig?,
    val roleDecision: SyncRoleDecision?,
    val peers: List<SyncPeer>,
    val lanAddress: String,
    val knownPeers: List<SyncPeer>
)
