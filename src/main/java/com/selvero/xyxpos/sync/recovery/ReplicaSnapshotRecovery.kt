package com.selvero.xyxpos.sync.recovery

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.order.copyAuthoritativeDatabaseFromMaster
import com.selvero.xyxpos.sync.presence.DeviceHeartbeatAckPayload

/**
 * A replica whose master answered a heartbeat with replicaSnapshotRequired (the master no longer
 * counts this replica's authoritative copy, e.g. after its own database changed hands) copies the
 * master's authoritative database again: the first commit's copy
 * ([copyAuthoritativeDatabaseFromMaster], forced), with [requireRecoveryCurrent] (the role the ACK
 * was claimed under) checked wherever the copy checks its request. A replica's own pull of the
 * master's database (pullMasterDatabase: after a reset, on a master-data request) copies through
 * here too, without an ACK ([ack] null).
 */
internal suspend fun OrderSyncTaskService.recoverMissingReplicaSnapshot(
    context: DeviceControlRequestContext,
    roleDataKey: String,
    requireRecoveryCurrent: () -> Unit,
    masterSn: String,
    ack: DeviceHeartbeatAckPayload?,
) {
    requireRecoveryCurrent()
    CoreLogger.i(
        "OrderSyncTaskService",
        "副本快照恢复开始 master=$masterSn session=${ack?.replicaSnapshotSession} role=$roleDataKey token=${context.token}",
    )
    copyAuthoritativeDatabaseFromMaster(context.withExecutionValidation(requireRecoveryCurrent), masterSn, force = true)
    CoreLogger.i("OrderSyncTaskService", "副本快照恢复完成 master=$masterSn session=$completedAuthoritativeCopySession token=${context.token}")
}
