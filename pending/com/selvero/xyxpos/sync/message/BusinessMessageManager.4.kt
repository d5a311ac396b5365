package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncOutboxIdentityConflictException
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncPayload
import com.selvero.xyxpos.sync.model.SyncPayloadType
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.recovery.ReplicaSnapshotDelivery
import io.reactivex.plugins.RxJavaPlugins
import java.util.concurrent.CancellationException

private const val TAG = "BusinessMessageManager"

class BusinessMessageManager(
    val syncManagerProvider: () -> MasterSlaveSyncManager? = { OrderSyncTaskService.syncManager },
    val localSnProvider: () -> String,
    val localShopIdProvider: () -> Long? = { ShopDataScope.currentShopIdOrNull() },
    val localShopTokenProvider: () -> ShopDataScopeToken?,
    val minimumRequestVersionProvider: () -> Long,
    val routeResolver: BusinessMessageRouteResolver,
    val eventLedger: PersistentBusinessMessageEventLedger,
    val withUnchangedShopScope: (ShopDataScopeToken, () -> Unit) -> Unit,
    val replicaDeliveryAllowed: (String, ShopDataScopeToken?, String) -> Boolean
) {

    /**
     * 按实时优先级派发业务消息。
     * 需要持久投递的消息同时登记发件箱，实时发送失败时在事件账本记录原因。
     */
    fun dispatchWithRealtimePriority(
        message: BusinessMessage,
        scopeToken: ShopDataScopeToken? = null,
        deviceControlContext: DeviceControlRequestContext? = null,
        writeDatabase: CoreRoomDatabase? = null
    ): BusinessMessageDispatchResult {
        // A stale control context fails here, before any shop check. The context's token must
        // equal scopeToken and match the message shop.
        deviceControlContext?.requireCurrent()
        deviceControlContext?.let { context ->
            require(scopeToken == context.token && message.shopId == context.token.shopId)
        }
        if (scopeToken != null) {
            // 显式提供的门店作用域令牌必须与消息门店一致。
            require(scopeToken.shopId == message.shopId) { "业务消息与店铺代际令牌不一致" }
            // 确认门店作用域没有切换。
            withUnchangedShopScope(scopeToken) {}
        }
        // 先捕获当前门店，避免上下文切换瞬间把消息发往新门店。
        val currentShopId = localShopIdProvider()
        if (currentShopId == null || message.shopId != currentShopId) {
            // 跨门店消息只记录告警，不参与实时派发或离线持久化。
            CoreLogger.w(
                TAG,
                "business message skipped because shop is invalid type=${message.type}, currentShopId=$currentShopId, messageShopId=${message.shopId}"
            )
            // A shop mismatch returns empty target, success and failure lists. Nothing is
            // persisted or recorded in the ledger.
            return BusinessMessageDispatchResult(
                message.messageId,
                emptyList(),
                emptyList(),
                emptyList()
            )
        }
        // 持久意图与实时派发使用同一门店代际令牌。
        val persistentScopeToken = if (requiresPersistentDelivery(message.type)) {
            // Without an explicit token, the current shop token is read here, after the shop
            // check, so persistence and sending share one generation.
            scopeToken ?: localShopTokenProvider()
        } else {
            null
        }
        // Types that do not reference the database generation use 0L, so the version check below
        // cannot skip them.
        val minimumMasterDataVersion = if (message.type.referencesBusinessDatabaseGeneration()) {
            minimumRequestVersionProvider()
        } else {
            0L
        }
        if (
            message.type.referencesBusinessDatabaseGeneration()
            && message.masterDataVersion < minimumMasterDataVersion
        ) {
            CoreLogger.w(
                TAG,
                "business message skipped because data version predates reset type=${message.type}, " +
                    "messageVersion=${message.masterDataVersion}, minimumVersion=$minimumMasterDataVersion"
            )
            // A message older than the minimum version is dropped without an outbox entry. All of
            // its targets are reported as failed.
            return BusinessMessageDispatchResult(
                message.messageId,
                message.targetSns.toList(),
                emptyList(),
                message.targetSns.toList()
            )
        }
        // 优先读取控制上下文里的同步管理器，缺失时再回退到后台任务中的运行时实例。
        val currentControlContext = deviceControlContext?.also { it.requireCurrent() }
        val syncManager = currentControlContext?.manager ?: syncManagerProvider()
        if (syncManager == null) {
            // 同步管理器尚未初始化时只跳过实时派发，持久化意图仍要登记。
            CoreLogger.w(TAG, "business message skipped because sync manager is null")
            if (requiresPersistentDelivery(message.type)) {
                // A missing writeDatabase or persistent token makes checkNotNull throw inside
                // runCatching. That is logged like any persist failure and rethrown only for
                // synchronous-outbox types or identity conflicts.
                runCatching {
                    val database = checkNotNull(writeDatabase)
                    val recordPayload = BusinessMessageCodec.encode(message)
                    val offlineTargets = message.targetSns
                        .filterNot { targetSn -> targetSn == localSnProvider() }
                    persistOutgoing(
                        database,
                        message,
                        recordPayload,
                        offlineTargets,
                        checkNotNull(persistentScopeToken),
                        null
                    )
                    eventLedger.markDispatchFailed(
                        message.shopId,
                        database,
                        checkNotNull(persistentScopeToken),
                        message.messageId,
                        "同步服务尚未初始化"
                    )
                }.onFailure { error ->
                    if (error is CancellationException) throw error
                    CoreLogger.e(
                        TAG,
                        "business message offline persist failed type=${message.type}, messageId=${message.messageId}",
                        error
                    )
                    if (
                        message.type.requiresSynchronousOutboxPersistence()
                        || error is SyncOutboxIdentityConflictException
                    ) {
                        throw error
                    }
                }
            }
            // With no sync manager every target is reported as failed, whether or not the outbox
            // write succeeded.
            return BusinessMessageDispatchResult(
                message.messageId,
                message.targetSns.toList(),
                emptyList(),
                message.targetSns.toList()
            )
        }
        val dispatchStartNanos = System.nanoTime()
        // targets 表示最终需要触达的设备集合。
        val targets = if (message.type == BusinessMessageType.SHOP_SYNC_CREDENTIALS) {
            // 身份凭证消息直接使用消息自带的目标清单。
            message.targetSns.toList()
        } else {
            resolveBusinessMessageTargetSns(
                message,
                syncManager.businessPeers,
                syncManager.knownPeers,
                routeResolver,
                syncManager.latestRoleDecision?.localProfile?.isHost
            )
        }
        // recordPayload 是业务消息编码后的载荷。
        val recordPayload = BusinessMessageCodec.encode(message)
        // dispatchPayload 会包成统一的 DATA 同步包。
        val dispatchPayload = SyncPayload(
            SyncPayloadType.DATA,
            recordPayload
        )
        // This is the UTF-8 byte count, not the character count. One Chinese character counts as 3
        // bytes.
        val messageSizeBytes = recordPayload.toByteArray(Charsets.UTF_8).size
        if (requiresPersistentDelivery(message.type)) {
            // 实时发送前先把全部目标登记到发件箱。
            runCatching {
                val database = checkNotNull(writeDatabase)
                // The outbox entry covers every resolved target before any send, including targets
                // the filter below will skip. A persist failure is only logged, unless the type
                // requires synchronous outbox persistence or the error is an identity conflict.
                persistOutgoing(
                    database,
                    message,
                    recordPayload,
                    targets,
                    checkNotNull(persistentScopeToken),
                    null
                )
            }.onFailure { error ->
                if (error is CancellationException) throw error
                CoreLogger.e(
                    TAG,
                    "business message outbox persist failed type=${message.type}, messageId=${message.messageId}",
                    error
                )
                if (
                    message.type.requiresSynchronousOutboxPersistence()
                    || error is SyncOutboxIdentityConflictException
                ) { throw error }
            }
        }
        // Heartbeat types skip the start and finish info logs but still reach the diagnostic hook.
        val isHeartbeatMessage = message.type in setOf(
            BusinessMessageType.STAFF_SESSION_HEARTBEAT,
            BusinessMessageType.DEVICE_HEARTBEAT,
            BusinessMessageType.DEVICE_HEARTBEAT_ACK
        )
        if (!isHeartbeatMessage) {
            // 非心跳业务仍保留发送日志。
            CoreLogger.i(
                TAG,
                "business message send start type=${message.type}, messageId=${message.messageId}, targets=${targets.size}, bytes=$messageSizeBytes"
            )
        }
        // peerBySn 用于在筛选目标时快速判断目标是否为在线业务对端。
        val peerBySn = syncManager.businessPeers.associateBy { peer -> peer.profile.sn }
        // Targets dropped by this filter never reach sendResults, so they appear in neither
        // successSns nor failedSns. For persistent types they are kept only by the outbox entry
        // written above. On the host, types covered by replica snapshots pass only to a
        // dining-queue device for DINING_QUEUE_CHANGED or when replicaDeliveryAllowed grants this
        // target and message.
        val filteredTargets = targets.filter { targetSn ->
            val peer = peerBySn[targetSn]
            // 持久投递的消息只实时发往在线业务对端，其余目标留在发件箱。
            val canDirectSend = !requiresPersistentDelivery(message.type) || peerBySn.containsKey(targetSn)
            // 主机向副本发送快照覆盖的消息时，需排队屏设备或副本投递许可。
            canDirectSend && (
                syncManager.latestRoleDecision?.localProfile?.isHost != true
                    || message.type !in ReplicaSnapshotDelivery.coveredTypes
                    || (message.type == BusinessMessageType.DINING_QUEUE_CHANGED
                        && peer?.profile?.deviceType == SyncDeviceType.DINING_QUEUE)
                    || replicaDeliveryAllowed(
                    targetSn,
                    localShopTokenProvider(),
                    message.messageId
                )
                )
        }
        // sendResults 保存每个目标的实时送达状态。
        val sendResults = dispatchBusinessMessageTargets(
            filteredTargets,
            { message.type }
        ) { targetSn ->
            deviceControlContext?.requireCurrent()
            // sent 表示当前目标是否被会话层成功接收。
            val sent = if (deviceControlContext == null) {
                // The control context is checked before and after each send, so a context that
                // goes stale mid-loop stops the remaining targets from being sent.
                syncManager.sendPayload(targetSn, dispatchPayload)
            } else {
                syncManager.sendPayloadWithPrecheckedDeviceControlContext(
                    deviceControlContext,
                    targetSn,
                    dispatchPayload
                )
            }
            deviceControlContext?.requireCurrent()
            BusinessMessageTargetSendResult(sn = targetSn, sent = sent)
        }
        // After the loop, the context is checked once more before results are built.
        currentControlContext?.requireCurrent()
        // sentTargets 只保留发送成功的目标清单。
        val sentTargets = sendResults.filter { result -> result.sent }.map { result -> result.sn }
        val unsentTargets = sendResults.filter { result -> !result.sent }.map { result -> result.sn }
        // successSns 与 failedSns 作为派发结果返回。
        val successSns = sentTargets
        val failedSns = unsentTargets
        // nanoTime is monotonic, and integer division truncates: 2_500_000 ns gives 2 ms. The
        // result is clamped at zero.
        val costMillis = ((System.nanoTime() - dispatchStartNanos) / 1_000_000L).coerceAtLeast(0L)
        RxJavaPlugins.diagnosticOrNull("business_distribution message=$message") {
            "type=${message.type}, messageId=${message.messageId}, targets=$targets, success=$sentTargets, bytes=$messageSizeBytes, costMillis=$costMillis"
        }
        if (!isHeartbeatMessage) {
            CoreLogger.i(
                TAG,
                "business message send finish type=${message.type}, messageId=${message.messageId}, targets=${targets.size}, success=${sentTargets.size}, failed=${unsentTargets.size}, bytes=$messageSizeBytes, costMillis=$costMillis"
            )
        }
        // 实时发送失败时在事件账本登记失败原因。
        if (requiresPersistentDelivery(message.type) && failedSns.isNotEmpty()) {
            runCatching {
                val database = checkNotNull(writeDatabase)
                val failureReason = if (targets.isEmpty()) {
                    // 当前无可用目标时给出集群不可达原因。
                    "局域网内没有可接收设备"
                } else {
                    // 部分或全部目标失败时拼出明确失败设备。
                    "业务消息部分或全部发送失败: ${failedSns.joinToString()}"
                }
                eventLedger.markDispatchFailed(
                    message.shopId,
                    database,
                    checkNotNull(persistentScopeToken),
                    message.messageId,
                    failureReason
                )
            }.onFailure { error ->
                // 登记失败不影响派发结果，只有取消继续向上抛出。
                if (error is CancellationException) throw error
            }
        }
        // targets is the full resolved set, so successSns plus failedSns can be smaller when the
        // filter skipped some targets.
        return BusinessMessageDispatchResult(
            message.messageId,
            targets,
            successSns,
            failedSns
        )
    }

}
