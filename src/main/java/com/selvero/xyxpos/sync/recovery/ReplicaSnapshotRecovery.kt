package com.selvero.xyxpos.sync.recovery

import com.selvero.xyxpos.core.cache.CoreCacheWarmupCoordinator
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.OrderApproveQueueManager
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettingsStore
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.ADManagerUtil
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.presence.DeviceHeartbeatAckPayload
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * A replica whose master answered a heartbeat with replicaSnapshotRequired (the master no longer
 * counts this replica's authoritative copy, e.g. after its own database changed hands) copies the
 * master's authoritative database again through [DatabaseBootstrapExchange.request], as the first
 * copy from a master does: at most three attempts, each with a fresh request id, only a
 * [DatabaseBootstrapExchange.RetryableSnapshotException] retried (500 ms, then 1000 ms); then the
 * caches built from the database are rebuilt, the receipt completed, and the copy recorded as
 * complete for this master (ready only while the same master is still current and connected).
 * [requireRecoveryCurrent] (the role the ACK was claimed under) is checked around every step.
 * A replica's own pull of the master's database (pullMasterDatabase: after a reset, on a master-data
 * request) copies through here too, without an ACK ([ack] null).
 */
internal suspend fun OrderSyncTaskService.recoverMissingReplicaSnapshot(
    context: DeviceControlRequestContext,
    roleDataKey: String,
    requireRecoveryCurrent: () -> Unit,
    masterSn: String,
    ack: DeviceHeartbeatAckPayload?,
) {
    requireRecoveryCurrent()
    val manager = context.manager
    val token = context.token
    val master = requireNotNull(manager.getBusinessPeers().firstOrNull { it.profile.sn == masterSn }) {
        "副本快照恢复找不到主机 master=$masterSn token=$token"
    }
    val copyScope = BootstrapCopyScope(manager, token, master)
    val validateMaster = {
        requireRecoveryCurrent()
        check(isCurrentMasterDevice(masterSn)) { "副本快照恢复期间主机已变化 master=$masterSn" }
    }
    CoreLogger.i(
        "OrderSyncTaskService",
        "副本快照恢复开始 master=$masterSn session=${ack?.replicaSnapshotSession} role=$roleDataKey token=$token",
    )
    var receipt: DatabaseBootstrapExchange.Receipt? = null
    var attempt = 1
    while (receipt == null) {
        validateMaster()
        try {
            receipt = DatabaseBootstrapExchange.request(
                UUID.randomUUID().toString(),
                master,
                token,
                { context.requireCurrent() },
                validateMaster,
                validateMaster,
                { deviceHeartbeatTracker.recordInbound(masterSn) },
            )
        } catch (error: DatabaseBootstrapExchange.RetryableSnapshotException) {
            CoreLogger.e("OrderSyncTaskService", "副本快照恢复遇到可恢复冲突 attempt=$attempt master=$masterSn token=$token", error)
            if (attempt == 3) {
                throw IllegalStateException("副本快照恢复重试已耗尽 attempts=$attempt master=$masterSn token=$token", error)
            }
            delay(500L * attempt)
            attempt++
        }
    }
    validateMaster()
    // The caches read from the shop database are rebuilt from the copied one before the receipt
    // completes.
    withContext(Dispatchers.IO) {
        ShopDataScope.withUnchanged(token) { ADManagerUtil.refreshCache(CoreDatabaseManager.getDatabase(), token.shopId) }
    }
    ShopOrderFlowSettingsStore.reload()
    CoreCacheWarmupCoordinator.warmLocalBusinessSnapshot(CoreDatabaseManager.getDatabase(), true)
    OrderSyncBridge.notifyMasterDataImported()
    OrderSyncBridge.notifyRemoteOrderImported(shopId = token.shopId)
    OrderApproveQueueManager.refreshImportedLocalSnapshot(token)
    validateMaster()
    receipt.complete()
    validateMaster()
    synchronized(masterCommunicationLock) {
        requireRecoveryCurrent()
        completedAuthoritativeCopyScope = copyScope
        completedAuthoritativeCopySession = receipt.session
        if (currentMasterCommunicationSn == masterSn && currentMasterCommunicationConnected) {
            currentMasterSnapshotReady = true
        }
    }
    CoreLogger.i("OrderSyncTaskService", "副本快照恢复完成 master=$masterSn session=${receipt.session} token=$token")
}
