/*
 * Replaces this device's authoritative shop data with a full database copy pulled from the
 * connected master POS, after first passing any outstanding old-master responsibilities to that
 * master. The single run method re-checks master authority around every remote or long step, and
 * skips the copy when a finished copy for the same scope and connected master is already recorded.
 * Shared state in OrderSyncTaskService (copy scope, session and the snapshot-ready flag) is
 * cleared under masterCommunicationLock before the transfer and set again under the same lock only
 * after the copy, the cache rebuilds and the receipt completion succeed.
 */
package com.selvero.xyxpos.sync.order

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.cache.CoreCacheWarmupCoordinator
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.InitialDataImportStore
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.order.MasterBusinessHandoff
import com.selvero.xyxpos.core.data.order.MasterBusinessHandoffIdentity
import com.selvero.xyxpos.core.data.order.OrderApproveQueueManager
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettingsStore
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.ADManagerUtil
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.recovery.BootstrapCopyScope
import com.selvero.xyxpos.sync.recovery.DatabaseBootstrapExchange
import com.selvero.xyxpos.sync.recovery.DatabaseBootstrapExchange.Receipt
import com.selvero.xyxpos.sync.recovery.DatabaseBootstrapExchange.RetryableSnapshotException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Holds the inputs for one copy run; all progress is kept in OrderSyncTaskService fields, not in
 * this object.
 */
internal class CopyAuthoritativeDatabaseFromMaster(
    private val force: Boolean,
    private val joinRunning: Boolean,
    private val token: ShopDataScopeToken,
    private val manager: MasterSlaveSyncManager,
    private val source: SyncPeer,
    private val masterSn: String,
    private val originalDatabase: CoreRoomDatabase,
    private val request: DeviceControlRequestContext,
    private val authority: SyncLeaderFenceToken,
    private val copyScope: BootstrapCopyScope
) {
    suspend fun run(startedAfterMasterEstablished: Boolean) {
        OrderSyncTaskService.validateMaster(request, authority)
        // Example: force=true, joinRunning=true and startedAfterMasterEstablished=true give false,
        // so a recorded finished copy can still be reused; force=true with joinRunning=false
        // always forces the copy; force=false never does.
        val forceCopy = force && (!joinRunning || !startedAfterMasterEstablished)
        if (!forceCopy) {
            // A finished copy for this scope from the same connected master is still usable.
            val alreadyCopied = synchronized(OrderSyncTaskService.masterCommunicationLock) {
                // All four conditions must hold; any change of scope, master serial or connection,
                // or a cleared ready flag, makes the copy run again.
                OrderSyncTaskService.completedAuthoritativeCopyScope == copyScope &&
                    OrderSyncTaskService.currentMasterCommunicationSn == masterSn &&
                    OrderSyncTaskService.currentMasterCommunicationConnected &&
                    OrderSyncTaskService.currentMasterSnapshotReady
            }
            if (alreadyCopied) return
        }
        val applicationContext = requireNotNull(OrderSyncTaskService.applicationContext)
        // While an initial import is pending, the copy only proceeds if a fresh peer discovery
        // finds this exact master as host with the same master-since time and HMAC key id;
        // otherwise check throws IllegalStateException.
        if (InitialDataImportStore.pending(applicationContext, token.shopId)) {
            val peers = manager.discoverPeers(true, true, source.profile.businessHmacKeyId)
            check(peers.any {
                it.profile.sn == source.profile.sn && it.profile.isHost == true &&
                    it.profile.masterSinceMillis == source.profile.masterSinceMillis &&
                    it.profile.businessHmacKeyId == source.profile.businessHmacKeyId
            }) { "主 POS 未确认本次通信凭据声明 token=$token master=$source" }
            currentCoroutineContext().ensureActive()
            OrderSyncTaskService.validateMaster(request, authority)
        }
        // Completion marks are cleared before any transfer, so if any later step throws, the state
        // left behind says no usable copy exists.
        synchronized(OrderSyncTaskService.masterCommunicationLock) {
            request.requireCurrent()
            OrderSyncTaskService.currentMasterSnapshotReady = false
            OrderSyncTaskService.completedAuthoritativeCopyScope = null
            OrderSyncTaskService.completedAuthoritativeCopySession = null
        }
        CoreLogger.i("OrderSyncTaskService", "开始主 POS 权威数据库直传 master=$masterSn shopId=${token.shopId}")
        // The three reads run on the IO dispatcher and decide whether a handoff to the new master
        // is needed at all.
        val snapshotStatus: com.alibaba.fastjson.JSONObject? = withContext(Dispatchers.IO) {
            GoodsInventoryManager.loadMasterHandoffExport(originalDatabase, token)
        }
        val hasActiveWrites: Boolean = withContext(Dispatchers.IO) {
            GoodsInventoryManager.hasPendingOfflineWork(originalDatabase, token)
        }
        val activePendingOrders: List<*> = withContext(Dispatchers.IO) {
            GoodsInventoryManager.loadRecoveryValues(originalDatabase, token)
        }
        // Old-master responsibilities are only handed over when there is something to hand over.
        if (hasActiveWrites || snapshotStatus != null || activePendingOrders.isNotEmpty()) {
            OrderSyncTaskService.validateMaster(request, authority)
            MasterBusinessHandoff.reserve { OrderSyncTaskService.validateMaster(request, authority) }
            // A writer is taken only for active writes or a pending handoff; with pending recoveries
            // alone only those stored recoveries are sent.
            val reservedHandoff = if (hasActiveWrites || snapshotStatus != null) {
                // The stored handoff transaction id is reused only when the export names this
                // master as candidate; otherwise a new random UUID starts a fresh handoff.
                val handoff = snapshotStatus?.takeIf { it.getString("candidateSn") == masterSn }
                val handoffTransactionId = handoff?.getString("transactionId") ?: UUID.randomUUID().toString()
                val identity = MasterBusinessHandoffIdentity(token, handoffTransactionId, masterSn)
                val writerToken: String = MasterBusinessHandoff.acquireWriter(identity, originalDatabase) {
                    OrderSyncTaskService.validateMaster(request, authority)
                }
                writerToken
            } else null
            // Stored recoveries are reloaded after the writer is acquired and the writer token is
            // appended; distinct sends an entry that appears twice only once, and every entry, the
            // writer token included, is then parsed as JSON.
            val recoveriesToReplicate = withContext(Dispatchers.IO) {
                GoodsInventoryManager.loadRecoveryValues(originalDatabase, token) + listOfNotNull(reservedHandoff)
            }.distinct()
            for (recoveryMasterSn in recoveriesToReplicate) {
                try {
                    OrderSyncTaskService.validateMaster(request, authority)
                    val snapshot = JSON.parseObject(recoveryMasterSn)
                    // The candidate is rewritten to the current master; the rewritten JSON is what
                    // is sent and saved, next to the original string.
                    snapshot["candidateSn"] = masterSn
                    val recoverySnapshotJson = snapshot.toJSONString()
                    val recoveryTransactionId: String = snapshot.getString("transactionId")
                    val recoveryHandoff = MasterBusinessHandoffIdentity(token, recoveryTransactionId, masterSn)
                    val result = OrderSyncTaskService.requestDeviceControl(
                        masterSn,
                        "RECOVER_MASTER_PENDING",
                        JSONObject().put("snapshot", recoverySnapshotJson),
                        request
                    )
                    // Authority is checked again after the remote call so a result from a
                    // superseded master is not persisted.
                    OrderSyncTaskService.validateMaster(request, authority)
                    withContext(Dispatchers.IO) {
                        MasterBusinessHandoff.savePendingRecovery(
                            recoverySnapshotJson,
                            recoveryMasterSn,
                            recoveryHandoff,
                            result,
                            originalDatabase
                        ) { OrderSyncTaskService.validateMaster(request, authority) }
                    }
                    // A non-empty failed array is only logged; the stored recovery is handled by
                    // savePendingRecovery and the loop moves on.
                    val failed = result.getJSONArray("failed").length() > 0
                    if (failed) CoreLogger.e("OrderSyncTaskService", "旧主部分责任与新主数据存在真实冲突，原责任及冻结正文保留 token=$token master=$masterSn snapshot=$recoverySnapshotJson response=$result")
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so the generic handler below does not swallow it.
                    throw error
                } catch (error: Exception) {
                    // Any other error for one entry is logged and skipped, leaving later entries
                    // and the database copy to proceed, but only while this master still holds
                    // authority.
                    OrderSyncTaskService.validateMaster(request, authority)
                    CoreLogger.e("OrderSyncTaskService", "旧主原责任本轮未完成，保留原文等待下次同步，不阻断其它责任及权威副本 token=$token master=$masterSn snapshot=$recoveryMasterSn", error)
                }
            }
        }
        var receipt: Receipt? = null
        var attempt = 1
        // Only RetryableSnapshotException is retried, each time under a new request id; any other
        // exception ends run at once. Example: failures on attempts 1 and 2 wait 500 ms and then
        // 1000 ms, and a failure on attempt 3 throws IllegalStateException.
        while (attempt <= 3) {
            OrderSyncTaskService.validateMaster(request, authority)
            try {
                receipt = DatabaseBootstrapExchange.request(
                    UUID.randomUUID().toString(),
                    source,
                    token,
                    { request.requireCurrent() },
                    { OrderSyncTaskService.validateMaster(request, authority) },
                    { OrderSyncTaskService.requireMasterAuthority(masterSn, manager, token, request, authority) },
                    { OrderSyncTaskService.deviceHeartbeatTracker.recordInbound(masterSn) }
                )
                break
            } catch (error: RetryableSnapshotException) {
                CoreLogger.e("OrderSyncTaskService", "主 POS 数据库直传遇到可恢复冲突 attempt=$attempt master=$masterSn shopId=${token.shopId}", error)
                if (attempt == 3) {
                    throw IllegalStateException(
                        "主 POS 数据库直传重试已耗尽 attempts=$attempt shopId=${token.shopId} master=$masterSn reason=${error.message}",
                        error
                    )
                }
                delay(500L * attempt)
            }
            attempt++
        }
        OrderSyncTaskService.validateMaster(request, authority)
        // The scoped ad cache is dropped only if the shop scope is still the one this copy ran
        // for.
        ShopDataScope.withUnchanged(token) { ADManagerUtil.scopedCache = null }
        for (listener in ADManagerUtil.cacheChangeListeners) {
            // The scope is checked before each listener, so a scope change part-way stops the
            // remaining notifications by throwing.
            ShopDataScope.requireUnchanged(token)
            try {
                listener()
            } catch (error: Throwable) {
                // Listener failures are logged and do not stop the rest, except cancellation,
                // which is passed on.
                if (error is CancellationException) throw error
                CoreLogger.e("ADManagerUtil", "整库导入后广告失效通知失败 token=$token", error)
            }
        }
        ShopOrderFlowSettingsStore.reload()
        // Warms from the database the manager returns now rather than originalDatabase.
        CoreCacheWarmupCoordinator.warmLocalBusinessSnapshot(CoreDatabaseManager.getDatabase(), true)
        OrderSyncBridge.notifyMasterDataImported()
        OrderSyncBridge.notifyRemoteOrderImported(shopId = token.shopId)
        OrderApproveQueueManager.refreshImportedLocalSnapshot(token)
        OrderSyncTaskService.validateMaster(request, authority)
        // The retry loop either breaks with a receipt or throws, so the receipt is always set
        // here.
        val completedReceipt = checkNotNull(receipt)
        // The receipt is completed only after settings, caches and order queues have been rebuilt
        // from the imported data.
        completedReceipt.complete()
        OrderSyncTaskService.validateMaster(request, authority)
        synchronized(OrderSyncTaskService.masterCommunicationLock) {
            request.requireCurrent()
            OrderSyncTaskService.completedAuthoritativeCopyScope = copyScope
            OrderSyncTaskService.completedAuthoritativeCopySession = completedReceipt.session
            // Scope and session are recorded in any case, but the ready flag is set only if this
            // master is still the current connected one, which the reuse check at the top of run
            // requires.
            if (OrderSyncTaskService.currentMasterCommunicationSn == masterSn && OrderSyncTaskService.currentMasterCommunicationConnected) {
                OrderSyncTaskService.currentMasterSnapshotReady = true
            }
        }
        CoreLogger.i("OrderSyncTaskService", "主 POS 权威数据库直传与缓存重建完成 master=$masterSn shopId=${token.shopId}")
    }

}
