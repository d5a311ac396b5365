package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.BackendOrderRecoveryIdentity
import com.selvero.xyxpos.core.data.order.BackendOrderRecoverySource
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.model.SyncRoleDecision

/**
 * The sync service's capture of backend order recovery sources that callers reach as `Trace`
 * (project code the shrinker had merged into androidx.tracing.Trace).
 */
internal object Trace {
    /**
     * The backend order recovery source of the running sync service for [token]'s shop (what
     * OrderSyncBridge.captureBackendOrderRecoverySource reads through its provider): its identity
     * is the shop binding, the manager instance, the local SN and device type and the serving
     * master's term (this device's own term while it hosts). It stays current while the manager
     * and binding are current and the published role is ready with the same device and master term.
     */
    @JvmStatic
    fun captureBackendOrderRecoverySource(token: ShopDataScopeToken): BackendOrderRecoverySource {
        val manager = checkNotNull(OrderSyncTaskService.syncManager) { "MASTER_UNAVAILABLE" }
        val request = OrderSyncTaskService.requireControlRequestContext(manager, token)
        val role = checkNotNull(request.readPublishedRole()) { "同步角色尚未发布 token=$token" }
        val identity = BackendOrderRecoveryIdentity(
            token = token,
            managerInstanceId = request.runtimeInstanceId,
            localSn = role.localProfile.sn,
            terminalCode = role.localProfile.deviceType.name,
            masterTerm = role.masterTerm(),
        )
        return BackendOrderRecoverySource(identity, null) {
            val current = request.readPublishedRole()
            check(
                current != null && current.ready &&
                    current.localProfile.sn == identity.localSn &&
                    current.localProfile.deviceType.name == identity.terminalCode &&
                    current.masterTerm() == identity.masterTerm,
            ) { "后台订单恢复来源已失效 expected=$identity current=$current" }
        }
    }

    private fun SyncRoleDecision.masterTerm(): Long =
        if (localProfile.isHost == true) {
            localProfile.masterSinceMillis
        } else {
            selectedMasterPeer?.profile?.masterSinceMillis ?: 0L
        }
}
