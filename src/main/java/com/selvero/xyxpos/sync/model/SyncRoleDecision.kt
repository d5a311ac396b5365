package com.selvero.xyxpos.sync.model

/**
 * 多台灯组网时的角色稳定结果。
 */
data class SyncRoleDecision(
    val localProfile: SyncDeviceProfile,
    val peers: List<SyncPeer>,
    val selectedMasterPeer: SyncPeer?,
    val channelType: SyncChannelType,
    val reason: SyncRoleDecisionReason,
    val ready: Boolean,
    val discoveryConfirmed: Boolean
)
