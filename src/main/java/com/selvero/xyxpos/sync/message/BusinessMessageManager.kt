/*
 * Builds, sends, stores, receives, acknowledges, relays and replays business messages between
 * devices of one shop. Outgoing messages go from buildMessage to dispatch and then
 * dispatchWithRealtimePriority. That method writes persistent types to the outbox, sends to the
 * resolved peers and records failed deliveries in the event ledger. Incoming data goes through
 * handleIncoming, which checks shop scope and stamps the receiving context on the message. It then
 * either queues an ACK for a single drain worker or admits the message under per-lane and
 * per-source limits before processing it on the manager scope. Processing reserves an inbox lease,
 * runs handlers, relays, marks the message processed and only then sends the ACK.
 * replayPendingMessagesWithResult pages through the outbox in batches of eight, and only one
 * replay runs at a time.
 */
package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.sync.order.create
import kotlinx.coroutines.coroutineScope
import kotlin.jvm.internal.Ref
import com.selvero.xyxpos.sync.core.TransientSyncRetryWindow
import com.selvero.xyxpos.core.data.sync.SyncOutboxEntity
import com.selvero.xyxpos.sync.model.SyncPayload
import com.selvero.xyxpos.core.app.CorePageTransitionGate
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.log.CoreLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import java.util.concurrent.atomic.AtomicBoolean
import com.selvero.xyxpos.core.app.CoreHistorySyncPriority
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import java.util.concurrent.atomic.AtomicInteger
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.sync.SyncOutboxIdentityConflictException
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncPayloadType
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.order.create
import com.selvero.xyxpos.sync.recovery.ReplicaSnapshotDelivery
import com.selvero.xyxpos.core.log.RxJavaPlugins
import com.selvero.xyxpos.sync.core.launchIsolated
import com.selvero.xyxpos.core.data.sync.SyncEventLedger
import com.selvero.xyxpos.sync.model.SyncMessage
import java.util.ArrayDeque
import com.selvero.xyxpos.sync.message.referencesBusinessDatabaseGeneration
import com.selvero.xyxpos.sync.message.requiresPersistentDelivery
import com.selvero.xyxpos.sync.message.shouldRelayIncomingBusinessMessage
import com.selvero.xyxpos.sync.message.shouldHandleBusinessMessageLocally
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.isActive
import org.json.JSONObject
import com.selvero.xyxpos.core.data.sync.SyncInboxLeaseReservation
import com.selvero.xyxpos.core.data.sync.SyncInboxReservation
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.json.JSONArray
import java.util.concurrent.ConcurrentHashMap
import kotlin.Triple
import kotlin.text.Charsets
import java.util.UUID

private const val TAG = "BusinessMessageManager"



/**
 * Keeps an encoded protocol message together with its routing data (targets, source, sender,
 * target role), its identity and labels, and whether the backend report is already satisfied on
 * this device.
 */
internal data class BufferedBusinessMessage(
    val protocolMessage: String,
    val targetSns: Set<String>,
    val sourceSn: String,
    val senderSn: String,
    val targetRole: String?,
    val messageId: String,
    val type: BusinessMessageType,
    val businessLabel: String,
    val previewReason: String?,
    val backendReportSatisfiedOnCurrentDevice: Boolean
)

/**
 * 统一封装一期业务消息的构造、发送与反序列化，避免业务层直接拼接 WebSocket 字符串。
 */

internal class BusinessMessageManager(
    val syncManagerProvider: () -> MasterSlaveSyncManager? = { OrderSyncTaskService.syncManager },
    val localSnProvider: () -> String,
    val localShopIdProvider: () -> Long? = { ShopDataScope.currentShopIdOrNull() },
    val localShopTokenProvider: () -> ShopDataScopeToken,
    val localEndpointProvider: () -> BusinessMessageEndpoint,
    val localMasterDataVersionProvider: () -> Long,
    val minimumRequestVersionProvider: () -> Long,
    val incomingProcessingGate: suspend (BusinessMessage, suspend () -> Unit) -> Unit,
    val withUnchangedShopScope: (ShopDataScopeToken, () -> Unit) -> Unit,
    val replicaDeliveryAllowed: (String, ShopDataScopeToken?, String) -> Boolean,
    val onReliableMessagePersisted: () -> Unit,
    val routeResolver: BusinessMessageRouteResolver = BusinessMessageRouteResolver.INSTANCE,
    val eventLedger: PersistentBusinessMessageEventLedger = PersistentBusinessMessageEventLedger,
    val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineName("BusinessMessageManager")
    ),
) {
    // One outbox event prepared for replay. It holds the decoded message, the payload wrapped as a
    // DATA packet, the size of the payload body in UTF-8 bytes, and only the targets whose
    // acknowledgement was still pending when the event was prepared.
    data class PendingBusinessReplay(
        val event: SyncOutboxEntity,
        val message: BusinessMessage,
        val payload: SyncPayload,
        val payloadBytes: Long,
        val targetSns: MutableList<String>,
    )

    // Grouping key for replay batches. Because it holds only the target SN, two keys are equal
    // exactly when their targets are equal.
    data class ReplayTargetBatchKey(
        val targetSn: String,
    )

    // In-memory reservation entry kept in processedMessages, recording when it was last updated
    // and whether the message finished processing.
    data class InMemoryMessageReservation(
        val updatedAtMillis: Long,
        val processed: Boolean,
    )

    companion object {
        /**
         * 只有必须进入持久业务投递账本、且收件后应转送给对端处理的业务消息类型，才可跨端迁移。
         */
        val transferableBusinessEventTypes: Set<String> =
            BusinessMessageType.entries.filter { type ->
                type.requiresPersistentDelivery() && shouldRelayIncomingBusinessMessage(type)
            }.mapTo(linkedSetOf()) { type -> type.name }

        const val TAG = "BusinessMessageManager"
        const val logTag = "BusinessMessageManager"
    }



    internal val processedMessageLock = Any()
    internal val processedMessages = LinkedHashMap<String, InMemoryMessageReservation>()
    // Serialises incoming messages through runExclusive in processIncomingMessage. Which messages
    // it holds for the whole processing step depends on their type.
    internal val dependencyProcessingGate = BusinessDependencyProcessingGate()
    // Counts admitted messages per lane and per source. It is read and changed only while holding
    // its own monitor in handleIncoming.
    private val incomingAdmission = BusinessIncomingAdmission()
    // Tracks replay attempts per outbox event. Replay asks it whether an event is exhausted, opens
    // an attempt with a target set, checks for the last attempt, and removes an entry once every
    // target has acknowledged.
    internal val retryWindow = TransientSyncRetryWindow()
    // Holds received BUSINESS_MESSAGE_ACKs, at most 64 at a time, and the marker of the current
    // drain worker. The worker runs on the manager scope.
    private val acknowledgementQueue = BusinessAcknowledgementQueue(scope)

    /**
     * 处理一条收到的业务消息；只有收件事务已提交时才发送 ACK 并执行各处理器的收尾。
     */
    private suspend fun processIncomingMessage(
        message: BusinessMessage,
        handlers: List<BusinessMessageHandler>
    ) {
        // The flag flips only when the inner processing calls the callback. That happens only for
        // messages with requireAck, after they are handled or found to be duplicates. Other
        // messages never trigger the ACK or afterReceiptCommitted here.
        var receiptCommitted = false
        val markReceiptCommitted: () -> Unit = { receiptCommitted = true }

        // This local wrapper binds the message, the handlers and the commit callback, so that it
        // can be passed as a plain block to the gate.
        suspend fun processWithinVersionBoundary() {
            this.processWithinVersionBoundary(message, handlers, markReceiptCommitted)
        }

        // 这些消息类型不等待页面切换结束
        val skipsPageTransitionGate = when (message.type.ordinal) {
            // The match is on the enum position of the type. Adding or reordering
            // BusinessMessageType entries therefore changes which types skip waiting for page
            // transitions.
            24, 27, 28, 30, 36, 40, 41, 42, 43, 45, 46 -> true
            else -> false
        }
        if (!skipsPageTransitionGate) {
            CorePageTransitionGate.awaitTransitionIdle()
        }

        try {
            // Throws CancellationException when the sync runtime that received the message has
            // since been replaced. The catch below rethrows that exception.
            requireReceivedRuntime(message)
            val type = message.type
            // Three routes follow. For the listed types, only the runtime check runs inside the
            // dependency gate. Heartbeats bypass the gate entirely. All other types run their
            // whole processing inside it.
            if (splitsRecoveryNetworkFromWrites(type) ||
                type == BusinessMessageType.ORDER_AUDIT_RESULT ||
                type == BusinessMessageType.ORDER_AUDIT_STATUS_CHANGED ||
                type == BusinessMessageType.ORDER_PAYMENT_RESULT ||
                type == BusinessMessageType.ORDER_AUDIT_REQUEST ||
                type == BusinessMessageType.INVENTORY_CHANGED ||
                type == BusinessMessageType.KDS_ORDER_EVENT ||
                type == BusinessMessageType.INVENTORY_CONFIGURE_REQUEST ||
                type == BusinessMessageType.TABLE_CLEAR_SETTINGS_CHANGED ||
                type == BusinessMessageType.TABLE_CLEAR_SETTINGS_REQUEST ||
                type == BusinessMessageType.MEMBER_HANDOVER_SETTING_REQUEST ||
                type == BusinessMessageType.MEMBER_HANDOVER_SETTING_RESULT
            ) {
                // The processing itself runs after runExclusive returns, outside the dependency
                // gate. It is passed versionBoundaryHeld=true, which skips the heartbeat scope
                // check and incomingProcessingGate in processWithinVersionBoundary.
                dependencyProcessingGate.runExclusive(message) { requireReceivedRuntime(message) }
                processIncomingMessageWithinVersionBoundary(message, handlers, markReceiptCommitted, true)
            } else if (type != BusinessMessageType.DEVICE_HEARTBEAT &&
                type != BusinessMessageType.DEVICE_HEARTBEAT_ACK
            ) {
                dependencyProcessingGate.runExclusive(message) { processWithinVersionBoundary() }
            } else {
                processWithinVersionBoundary()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            CoreLogger.e(
                "BusinessMessageManager",
                "业务消息本轮处理未完成，未确认收件 message=$message",
                e
            )
        }

        if (!receiptCommitted) {
            return
        }

        // An ACK that fails to send is only logged. The handlers' follow-up below still runs,
        // because the receipt is already committed.
        try {
            sendBusinessMessageAck(message)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            CoreLogger.e(
                "BusinessMessageManager",
                "业务消息已处理，ACK 发送失败，来源重传时继续确认 message=$message",
                e
            )
        }

        // Handlers run in registration order. Each one's failure is logged on its own, so a
        // failing handler does not stop the handlers after it.
        for (handler in handlers) {
            try {
                handler.afterReceiptCommitted(message)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                CoreLogger.e(
                    "BusinessMessageManager",
                    "业务消息收件已提交，后续收尾未完成 message=$message",
                    e
                )
            }
        }
    }

    // Rejects a message when this device has no shop with a positive id, when expectedShopId
    // differs from the current shop, or when messageId is blank. In each case it throws
    // IllegalArgumentException. For example, expectedShopId 15 while the current shop is 12 fails
    // the require check.
    fun buildMessage(
        type: BusinessMessageType,
        messageId: String = java.util.UUID.randomUUID().toString(),
        body: String,
        subjectId: Long? = null,
        subjectVersion: Long? = null,
        subjectKey: String? = null,
        targetSns: Set<String> = emptySet(),
        expectedShopId: Long? = null,
        masterDataVersion: Long? = null,
    ): BusinessMessage {
        val provider = localMasterDataVersionProvider
        val localShopId = localShopIdProvider()
            ?.takeIf { it > 0L }
            ?: throw IllegalArgumentException("当前设备未绑定有效店铺，不能创建业务消息")
        val shopId = expectedShopId ?: localShopId
        require(shopId == localShopId) {
            "店铺已切换，拒绝为旧店创建业务消息：expected=$shopId, current=$localShopId"
        }
        require(messageId.isNotBlank()) { "业务消息缺少 messageId" }
        return BusinessMessage(
            messageId,
            type,
            shopId,
            if (type.referencesBusinessDatabaseGeneration()) {
                // Only types that reference the business database generation carry a version. A
                // caller-supplied version takes precedence over the provider, and all other types
                // get 0.
                masterDataVersion ?: provider()
            } else {
                0L
            },
            localSnProvider(),
            localEndpointProvider(),
            emptySet(),
            targetSns,
            subjectId,
            subjectVersion,
            subjectKey,
            body,
            type.requiresPersistentDelivery(),
            System.currentTimeMillis(),
        )
    }

    // The database defaults to the current one only for types that need persistent delivery. All
    // other types leave it null, and the persistence checks further down require it to be
    // non-null.
    fun dispatch(
        message: BusinessMessage,
        expectedShopScopeToken: ShopDataScopeToken? = null,
        controlRequestContext: DeviceControlRequestContext? = null,
        database: CoreRoomDatabase? = if (
            message.type.requiresPersistentDelivery()
        ) CoreDatabaseManager.database else null,
    ): BusinessMessageDispatchResult {
        // Heartbeats, heartbeat ACKs, business ACKs, session heartbeats, recovery-split types and
        // DATABASE_BOOTSTRAP are excluded from the count. Every other type is counted as realtime
        // work while it sends.
        val routeToReserve = message.type !in setOf(
            BusinessMessageType.DEVICE_HEARTBEAT,
            BusinessMessageType.DEVICE_HEARTBEAT_ACK,
            BusinessMessageType.BUSINESS_MESSAGE_ACK,
            BusinessMessageType.STAFF_SESSION_HEARTBEAT,
        ) && !splitsRecoveryNetworkFromWrites(message.type) &&
            message.type !in setOf(BusinessMessageType.DATABASE_BOOTSTRAP)

        return if (routeToReserve) {
            // Count the dispatch as in-flight realtime work for the history sync priority window.
            val realtimeDispatches = CoreHistorySyncPriority.window.stack as AtomicInteger
            // The counter goes up before the send and down in finally, so it returns to its
            // earlier value even when the dispatch throws.
            realtimeDispatches.incrementAndGet()
            try {
                dispatchWithRealtimePriority(
                    message,
                    expectedShopScopeToken,
                    controlRequestContext,
                    database,
                )
            } finally {
                realtimeDispatches.decrementAndGet()
            }
        } else {
            dispatchWithRealtimePriority(
                message,
                expectedShopScopeToken,
                controlRequestContext,
                database,
            )
        }
    }

    private suspend fun processWithinVersionBoundary(
        message: BusinessMessage,
        list: List<BusinessMessageHandler>,
        block: () -> Unit,
    ) {
        when {
            // Heartbeats skip the database generation gate but must still belong to the current shop scope.
            message.type == BusinessMessageType.DEVICE_HEARTBEAT ||
                message.type == BusinessMessageType.DEVICE_HEARTBEAT_ACK -> {
                // A heartbeat queued before a shop switch fails this require with
                // IllegalArgumentException. A missing received token fails requireNotNull the same
                // way.
                val expectedShopId = message.shopId
                require(expectedShopId == localShopIdProvider()) {
                    "Device heartbeat scope changed while queued"
                }
                // The empty block only asserts that the shop scope of the received token has not
                // changed since the message was queued.
                withUnchangedShopScope(requireNotNull(message.receivedShopScopeToken)) { }
                processIncomingMessageWithinVersionBoundary(message, list, block, false)
            }

            // Types that do not depend on the database generation run without
            // incomingProcessingGate, and they report that no version boundary is held.
            !message.type.referencesBusinessDatabaseGeneration() ->
                processIncomingMessageWithinVersionBoundary(message, list, block, false)

            else -> incomingProcessingGate(message) {
                // Types that depend on the generation run inside incomingProcessingGate, and they
                // pass versionBoundaryHeld=true to the processing.
                processIncomingMessageWithinVersionBoundary(message, list, block, true)
            }
        }
    }

    private suspend fun BusinessMessage.ledgerPhase(
        requiresLedger: Boolean,
        block: suspend () -> Unit,
    ) {
        when {
            requiresLedger -> incomingProcessingGate(this) { block() }
            else -> block()
        }
    }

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
        // The control context must still be current before any checks run. When it is present,
        // require makes both the scope token and the message shop match the shop of the context
        // token.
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
        // A missing current shop or a message for another shop returns an empty result. Nothing is
        // sent and nothing is written to the outbox. For example, a message for shop 7 while the
        // current shop is 8 is skipped.
        if (currentShopId == null || message.shopId != currentShopId) {
            // 跨门店消息只记录告警，不参与实时派发或离线持久化。
            CoreLogger.w(
                TAG,
                "business message skipped because shop is invalid type=${message.type}, currentShopId=$currentShopId, messageShopId=${message.shopId}"
            )
            return BusinessMessageDispatchResult(
                message.messageId,
                emptyList(),
                emptyList(),
                emptyList()
            )
        }
        // 持久意图与实时派发使用同一门店代际令牌。
        val persistentScopeToken = if (message.type.requiresPersistentDelivery()) {
            // Persistent types write the outbox with the caller's token when one is given, and
            // otherwise with the current shop token. Non-persistent types carry no token.
            scopeToken ?: localShopTokenProvider()
        } else {
            null
        }
        val minimumMasterDataVersion = if (message.type.referencesBusinessDatabaseGeneration()) {
            minimumRequestVersionProvider()
        } else {
            0L
        }
        // A message older than the reset minimum is neither sent nor persisted. For example,
        // version 3 against a minimum of 5 returns all message targets as both targets and failed.
        if (
            message.type.referencesBusinessDatabaseGeneration()
            && message.masterDataVersion < minimumMasterDataVersion
        ) {
            CoreLogger.w(
                TAG,
                "business message skipped because data version predates reset type=${message.type}, " +
                    "messageVersion=${message.masterDataVersion}, minimumVersion=$minimumMasterDataVersion"
            )
            return BusinessMessageDispatchResult(
                message.messageId,
                message.targetSns.toList(),
                emptyList(),
                message.targetSns.toList()
            )
        }
        // 优先读取控制上下文里的同步管理器，缺失时再回退到后台任务中的运行时实例。
        val currentControlContext = deviceControlContext?.also { it.requireCurrent() }
        // The sync manager from the control context wins. The provider is consulted only when no
        // context is given.
        val syncManager = currentControlContext?.manager ?: syncManagerProvider()
        // Without a sync manager, persistent types are still queued in the outbox for the explicit
        // targets other than this device, and the dispatch failure is recorded. The result then
        // lists those message targets as failed.
        if (syncManager == null) {
            // 同步管理器尚未初始化时只跳过实时派发，持久化意图仍要登记。
            CoreLogger.w(TAG, "business message skipped because sync manager is null")
            if (message.type.requiresPersistentDelivery()) {
                runCatching {
                    // A missing database or token makes checkNotNull throw inside runCatching. The
                    // error then follows the same log-or-rethrow rule as a failed write.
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
                    // Persistence errors are rethrown only for types that need synchronous outbox
                    // persistence, or for identity conflicts. Otherwise the error is logged and
                    // dispatch goes on.
                    if (
                        message.type.requiresSynchronousOutboxPersistence()
                        || error is SyncOutboxIdentityConflictException
                    ) {
                        throw error
                    }
                }
            }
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
            // The target list is resolved from the online business peers, the known peers, the
            // route resolver and the current host role.
            resolveBusinessMessageTargetSns(
                message,
                syncManager.businessPeers,
                syncManager.getKnownPeers(),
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
        // The size is counted in UTF-8 bytes of the encoded record, and it is used only in the
        // logs.
        val messageSizeBytes = recordPayload.toByteArray(Charsets.UTF_8).size
        // The outbox entry is written with every resolved target before any send. It therefore
        // exists for replayPendingMessagesWithResult whether or not the realtime sends succeed.
        if (message.type.requiresPersistentDelivery()) {
            // 实时发送前先把全部目标登记到发件箱。
            runCatching {
                val database = checkNotNull(writeDatabase)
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
                // The same rethrow rule as the no-manager path applies: only synchronous-outbox
                // types and identity conflicts abort the dispatch.
                if (
                    message.type.requiresSynchronousOutboxPersistence()
                    || error is SyncOutboxIdentityConflictException
                ) { throw error }
            }
        }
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
        // Targets removed here are sent nothing and appear in neither successSns nor failedSns,
        // although they stay in the returned targets. For example, persistent targets A, B and C
        // with only A and B online send to A and B. If A succeeds, the result is success [A] and
        // failed [B].
        val filteredTargets = targets.filter { targetSn ->
            val peer = peerBySn[targetSn]
            // 持久投递的消息只实时发往在线业务对端，其余目标留在发件箱。
            val canDirectSend = !message.type.requiresPersistentDelivery() || peerBySn.containsKey(targetSn)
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
            { "type=${message.type} messageId=${message.messageId}" }
        ) { targetSn ->
            deviceControlContext?.requireCurrent()
            // sent 表示当前目标是否被会话层成功接收。
            val sent = if (deviceControlContext == null) {
                // Without a control context the plain send is used. With one, the send goes
                // through the variant that takes the already checked context.
                syncManager.sendPayload(targetSn, dispatchPayload)
            } else {
                syncManager.sendPayloadWithPrecheckedDeviceControlContext(
                    deviceControlContext,
                    targetSn,
                    dispatchPayload
                )
            }
            // The context is checked again after each send. A context that went stale during
            // sending throws and ends the dispatch.
            deviceControlContext?.requireCurrent()
            sent
        }
        currentControlContext?.requireCurrent()
        // sentTargets 只保留发送成功的目标清单。
        val sentTargets = sendResults.filter { result -> result.sent }.map { result -> result.sn }
        val unsentTargets = sendResults.filter { result -> !result.sent }.map { result -> result.sn }
        // successSns 与 failedSns 作为派发结果返回。
        val successSns = sentTargets
        val failedSns = unsentTargets
        // Elapsed time is converted from nanoseconds to milliseconds and clamped to zero.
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
        if (message.type.requiresPersistentDelivery() && failedSns.isNotEmpty()) {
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
        return BusinessMessageDispatchResult(
            message.messageId,
            targets,
            successSns,
            failedSns
        )
    }

    // Handlers are kept per type in registration order. handleIncoming copies a type's list before
    // launching, so a later registration does not change a message already in flight.
    val handlers = LinkedHashMap<BusinessMessageType, MutableList<BusinessMessageHandler>>()

    // Returns false only when the payload is not DATA or when decoding yields no message. Every
    // other outcome returns true, including messages that are logged and dropped.
    fun handleIncoming(syncMessage: SyncMessage, message: BusinessMessage?): Boolean {
        val payload = syncMessage.payload
        val body = payload.body
        if (payload.type != SyncPayloadType.DATA) {
            return false
        }

        // A message decoded earlier is used as given. Otherwise the body is decoded against the
        // sync message's shop id.
        val incoming = if (message == null) {
            val decoded = try {
                Result.success(BusinessMessageCodec.decodeOrNull(syncMessage.shopId, body))
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                Result.failure(e)
            }
            val decodeError = decoded.exceptionOrNull()
            if (decodeError != null) {
                CoreLogger.e(
                    "BusinessMessageManager",
                    "business message decode failed shopId=${syncMessage.shopId} source=${syncMessage.fromSn} body=$body",
                    decodeError
                )
                // An undecodable body still counts as consumed and is only logged.
                return true
            }
            decoded.getOrNull() ?: return false
        } else {
            message
        }

        val localShopId = localShopIdProvider()
        // Messages arriving while no shop is set, or for a different shop, are dropped with a
        // warning.
        if (localShopId == null || incoming.shopId != localShopId) {
            CoreLogger.w(
                "BusinessMessageManager",
                "business message ignored because shop mismatch type=${incoming.type}, currentShopId=$localShopId, messageShopId=${incoming.shopId}"
            )
            return true
        }

        // The message's own received token takes precedence over the current one. The scope must
        // be unchanged and the receiving runtime still current, or the message is dropped.
        val receiveScope = runCatching {
            val token = incoming.receivedShopScopeToken ?: localShopTokenProvider()
            withUnchangedShopScope(token) {}
            requireReceivedRuntime(incoming)
            token
        }
        val scopeError = receiveScope.exceptionOrNull()
        if (scopeError != null) {
            CoreLogger.e(
                "BusinessMessageManager",
                "business message receive scope is unavailable token=${incoming.receivedShopScopeToken} message=$incoming",
                scopeError
            )
            return true
        }
        val token = receiveScope.getOrThrow()
        // A token that belongs to another shop means the shop changed before the message was
        // queued, so the message is dropped.
        if (token.shopId != incoming.shopId) {
            CoreLogger.w(
                "BusinessMessageManager",
                "business message ignored because shop changed before queue type=${incoming.type}"
            )
            return true
        }
        // These received-context fields are set before any processing. Later steps compare the
        // sync manager with requireReceivedRuntime and read the database and token from them. A
        // blank sender is stored as null.
        incoming.receivedShopScopeToken = token
        incoming.receivedFromSn = syncMessage.fromSn.takeUnless { it.isBlank() }
        // The handlers read the receiving sync runtime and its control context (pickup, shop settings).
        incoming.receivedSyncManager = syncManagerProvider()
        // If the control context cannot be obtained, the settings source stays null instead of
        // failing the receipt.
        incoming.receivedShopSettingsSource = incoming.receivedSyncManager?.let { manager -> runCatching { OrderSyncTaskService.requireControlRequestContext(manager, token) }.getOrNull() }
        // An audit request is handled under the sync runtime that received it (OrderAuditMessageHandler).
        if (incoming.type == BusinessMessageType.ORDER_AUDIT_REQUEST) incoming.receivedOrderAuditSource = incoming.receivedShopSettingsSource
        incoming.credentialReceipt = syncMessage.credentialReceipt

        // Messages touching the business database bind to the database of the receiving shop generation.
        if (incoming.type.referencesBusinessDatabaseGeneration() ||
            incoming.type.requiresPersistentDelivery() ||
            incoming.type == BusinessMessageType.BUSINESS_MESSAGE_ACK
        ) {
            // A database that is already bound is kept. Otherwise the current database is bound,
            // and the shop scope must still match the token, or the message is dropped with an
            // error log.
            val bound = try {
                if (incoming.receivedDatabase == null) {
                    incoming.receivedDatabase = CoreDatabaseManager.getDatabase()
                }
                Result.success(ShopDataScope.requireUnchanged(token))
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                Result.failure(e)
            }
            val bindError = bound.exceptionOrNull()
            if (bindError != null) {
                CoreLogger.e(
                    "BusinessMessageManager",
                    "\u4e1a\u52a1\u6d88\u606f\u539f\u6570\u636e\u5e93\u672a\u53d6\u5f97 token=$token message=$incoming",
                    bindError
                )
                return true
            }
        }

        val type = incoming.type
        // ACKs do not pass through admission or handlers. They are applied in order by one drain
        // worker.
        if (type == BusinessMessageType.BUSINESS_MESSAGE_ACK) {
            val queue = acknowledgementQueue
            @Suppress("UNCHECKED_CAST")
            val pending = queue.pending
            val platform = queue.scope
            var accepted = false
            synchronized(pending) {
                // An ACK is queued only while the scope is active and fewer than 64 ACKs are
                // waiting. Otherwise it is dropped with a warning, and the event stays
                // unacknowledged in this device's outbox.
                if (platform.isActive && pending.size < 64) {
                    pending.addLast(incoming)
                    // Start a single drain worker; the owner object marks which worker is current.
                    if (queue.worker == null) {
                        val owner = Any()
                        queue.worker = owner
                        // The worker starts lazily and only after its completion handler is
                        // attached. The handler clears the marker when the worker ends by failure
                        // or cancellation while it is still the current one.
                        val worker = platform.launchIsolated(start = CoroutineStart.LAZY) {
                            while (true) {
                                val next = synchronized(pending) {
                                    pending.pollFirst() ?: run {
                                        // Clear the marker while still holding the lock, so an ACK
                                        // queued after this point starts a new worker.
                                        if (queue.worker === owner) {
                                            queue.worker = null
                                        }
                                        null
                                    }
                                } ?: break
                                // Each ACK is applied outside the lock, so new ACKs can be queued
                                // while the ledger write runs.
                                applyAcknowledgement(next)
                            }
                        }
                        worker.invokeOnCompletion {
                            synchronized(pending) {
                                if (queue.worker === owner) {
                                    queue.worker = null
                                }
                            }
                        }
                        worker.start()
                    }
                    accepted = true
                }
            }
            if (!accepted) {
                CoreLogger.w(
                    "BusinessMessageManager",
                    "business ACK admission deferred; original outbox remains pending message=$incoming"
                )
            }
            return true
        }

        if (type == BusinessMessageType.UNKNOWN) {
            // The raw type is read only for the log. A body that is not valid JSON logs an empty
            // type.
            val rawType = runCatching { JSONObject(body).optString("type") }.getOrDefault("")
            CoreLogger.w(
                "BusinessMessageManager",
                "business message ignored because type is unsupported type=$rawType, messageId=${incoming.messageId}"
            )
            return true
        }

        // With no local handler, the message is processed only when this device is the host and
        // the type is relayed. All other cases end here.
        val handlerList = handlers[type].orEmpty().toList()
        if (handlerList.isEmpty()) {
            // Without a local handler only the host relays messages that are meant to be forwarded.
            val syncManager = OrderSyncTaskService.syncManager
            val isHost = syncManager?.latestRoleDecision?.localProfile?.isHost == true
            val relay = isHost && shouldRelayIncomingBusinessMessage(incoming.type)
            if (!relay) {
                CoreLogger.i("BusinessMessageManager", "business message no handler type=${incoming.type}")
                return true
            }
        }

        // Each in-flight message takes one slot in its lane (shop, version, type) and one in its
        // source within that lane. The same identity cannot be admitted twice at once.
        val admission = incomingAdmission
        val release: (() -> Unit)? = synchronized(admission) {
            val lane = BusinessIncomingAdmission.Lane(incoming.shopId, incoming.masterDataVersion, incoming.type)
            val source = BusinessIncomingAdmission.Source(lane, incoming.sourceSn)
            val identity = BusinessIncomingAdmission.Identity(source, incoming.messageId)
            // Types that split recovery network traffic from writes get tighter lane and source budgets.
            val splitsRecovery = splitsRecoveryNetworkFromWrites(incoming.type)
            // For example, a recovery-split type allows 4 messages per lane and 1 per source. A
            // second in-flight message from the same source in that lane is therefore refused.
            val laneLimit = if (splitsRecovery) 4 else 8
            val sourceLimit = if (splitsRecovery) 1 else 4
            @Suppress("UNCHECKED_CAST")
            val admitted = admission.admitted
            @Suppress("UNCHECKED_CAST")
            val laneCounts = admission.laneCounts
            @Suppress("UNCHECKED_CAST")
            val sourceCounts = admission.sourceCounts
            if (identity !in admitted &&
                (laneCounts[lane] ?: 0) < laneLimit &&
                (sourceCounts[source] ?: 0) < sourceLimit
            ) {
                admitted.add(identity)
                laneCounts[lane] = (laneCounts[lane] ?: 0) + 1
                sourceCounts[source] = (sourceCounts[source] ?: 0) + 1
                // Releasing a slot removes the identity and decrements both counters. A counter
                // that reaches zero is removed from its map entirely.
                val releaseSlot: () -> Unit = {
                    synchronized(admission) {
                        admitted.remove(identity)
                        val laneCount = (laneCounts[lane] ?: 0) - 1
                        if (laneCount > 0) laneCounts[lane] = laneCount else laneCounts.remove(lane)
                        val sourceCount = (sourceCounts[source] ?: 0) - 1
                        if (sourceCount > 0) sourceCounts[source] = sourceCount else sourceCounts.remove(source)
                    }
                }
                releaseSlot
            } else {
                null
            }
        }
        // A refused message is not processed and gets no ACK.
        if (release == null) {
            CoreLogger.w(
                "BusinessMessageManager",
                "business admission deferred; no processing ACK message=$incoming"
            )
            return true
        }
        // The slot is released when the job completes for any reason, including failure and
        // cancellation.
        scope.launchIsolated {
            processIncomingMessage(incoming, handlerList)
        }.invokeOnCompletion { release() }
        return true
    }

    fun persistOutgoing(
        database: CoreRoomDatabase,
        message: BusinessMessage,
        payloadJson: String,
        targetSns: Collection<String>,
        token: ShopDataScopeToken,
        requiresBackendReport: Boolean?
    ) {
        val eventType = message.type.name
        // The aggregate id is the first non-null of order id, table id and business key, and an
        // empty string when all three are null.
        val aggregateId = message.orderId?.toString()
            ?: message.tableId?.toString()
            ?: message.businessKey
            ?: ""
        // An explicit value wins. Otherwise a client device never requires a backend report; a
        // device without a sync manager or role decision is not counted as a client.
        val backendReportRequired = requiresBackendReport ?: run {
            val syncManager = OrderSyncTaskService.syncManager
            val isClient = syncManager?.latestRoleDecision?.localProfile?.isHost == false
            if (isClient) {
                false
            } else {
                // On a non-client device, ordinal 7 requires a report only when the order id is
                // positive; for example, order id 42 gives true and a null order id gives false.
                // Ordinal 12 requires one when the report is not yet satisfied on this device and
                // the business key is non-blank. All other ordinals give false.
                when (message.type.ordinal) {
                    5 -> false
                    7 -> {
                        val orderId = message.orderId
                        orderId != null && orderId > 0L
                    }
                    12 -> !message.backendReportSatisfiedOnCurrentDevice && !message.businessKey.isNullOrBlank()
                    else -> false
                }
            }
        }
        SyncEventLedger.enqueueOutgoing(
            database,
            message.messageId,
            message.shopId,
            message.sourceSn,
            eventType,
            aggregateId,
            payloadJson,
            targetSns,
            backendReportRequired,
            token
        )
    }

    fun persistReliableMessage(
        database: CoreRoomDatabase,
        message: BusinessMessage,
        expectedShopToken: ShopDataScopeToken
    ) {
        // Only types that need persistent delivery may enter here, and the message shop must equal
        // the token's shop. Otherwise require throws IllegalArgumentException.
        require(message.type.requiresPersistentDelivery()) {
            "\u8be5\u6d88\u606f\u7c7b\u578b\u672a\u63a5\u5165\u53ef\u9760\u9884\u5165\u8d26\u5165\u53e3"
        }
        require(message.shopId == expectedShopToken.shopId) {
            "\u53ef\u9760\u6d88\u606f\u4e0e\u5e97\u94fa\u4ee3\u9645\u4ee4\u724c\u4e0d\u4e00\u81f4"
        }
        // The entry carries the targets dispatch resolves for the same message (the publication
        // dispatches it after this write, and the ledger takes a second write of one event only
        // with the same target set); the bare message targets are empty for a broadcast, and an
        // entry without targets counts as delivered, so it never reached a peer.
        val syncManager = syncManagerProvider()
        // Without a sync manager, the explicit targets other than this device are used. Credential
        // messages keep their own list. All other types resolve their targets the same way
        // dispatch does.
        val targets = when {
            syncManager == null -> message.targetSns.filterNot { targetSn -> targetSn == localSnProvider() }
            message.type == BusinessMessageType.SHOP_SYNC_CREDENTIALS -> message.targetSns.toList()
            else -> resolveBusinessMessageTargetSns(
                message,
                syncManager.businessPeers,
                syncManager.getKnownPeers(),
                routeResolver,
                syncManager.latestRoleDecision?.localProfile?.isHost
            )
        }
        persistOutgoing(
            database,
            message,
            BusinessMessageCodec.encode(message),
            targets,
            expectedShopToken,
            null
        )
        // The entry is already persisted when the wake-up callback runs, so a callback failure is
        // only logged.
        runCatching { onReliableMessagePersisted() }.onFailure { error ->
            CoreLogger.e(
                "BusinessMessageManager",
                "\u53ef\u9760\u6d88\u606f\u5df2\u5165\u8d26\uff0c\u53d1\u9001\u5524\u9192\u5931\u8d25 token=$expectedShopToken message=$message",
                error
            )
        }
    }

    fun registerHandler(type: BusinessMessageType, handler: BusinessMessageHandler) {
        // Handlers for one type accumulate. Registering the same handler twice makes it run twice.
        handlers.getOrPut(type) { mutableListOf() }.add(handler)
    }

    // Reserves the message in a ledger phase, then branches on the lease. A new reservation runs
    // handlers and relay, then marks the message processed and calls the ACK callback. If any step
    // throws, the failure is recorded under NonCancellable and only cancellation is rethrown.
    suspend fun processIncomingMessageWithinVersionBoundary(
        message: BusinessMessage,
        handlers: List<BusinessMessageHandler>,
        sendAckIfRequired: () -> Unit,
        versionBoundaryHeld: Boolean,
    ) {
        requireReceivedRuntime(message)
        val rawIdempotencyKey = message.messageId
        val type = message.type
        val incomingEnvelopePersistenceRequired = type.requiresPersistentDelivery()
        val receivedDatabase = if (incomingEnvelopePersistenceRequired) {
            // Persistent types need a database bound by handleIncoming. A missing one makes
            // checkNotNull throw.
            checkNotNull(message.receivedDatabase)
        } else {
            null
        }
        val receivedShopScopeToken = message.receivedShopScopeToken
        val idempotencyKey = if (incomingEnvelopePersistenceRequired) {
            try {
                // For persistent types, the key is built by create from shop id, source SN and
                // message id. A build failure drops the message without an ACK.
                create(
                    shopId = message.shopId,
                    sourceSn = message.sourceSn,
                    messageId = rawIdempotencyKey,
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                CoreLogger.e(
                    tag = "BusinessMessageManager",
                    message = "business message rejected because persistent identity is invalid type=$type",
                    throwable = error,
                )
                return
            }
        } else {
            rawIdempotencyKey
        }

        // Both are written by the reservation ledger phase; BUSY stays when nothing was reserved.
        var inboxReserved = false
        // The lease stays BUSY if the reservation phase never assigns it, so the message is then
        // skipped.
        var lease = SyncInboxLeaseReservation(SyncInboxReservation.BUSY)
        processIncomingMessageWithinVersionBoundaryLedgerPhase(versionBoundaryHeld, this, message) {
            lease = processIncomingMessageWithinVersionBoundaryReservation(
                incomingEnvelopePersistenceRequired = incomingEnvelopePersistenceRequired,
                manager = this,
                message = message,
                receivedDatabase = receivedDatabase,
                receivedShopScopeToken = receivedShopScopeToken,
                idempotencyKey = idempotencyKey,
            )
            inboxReserved = true
        }

        when (lease.reservation) {
            // A message that was already processed is handled as a duplicate: handlers are told,
            // the relay is repeated unless suppressed, and the ACK is sent again when requireAck
            // is set.
            SyncInboxReservation.ALREADY_PROCESSED -> {
                handlers.forEach { handler -> handler.handleDuplicate(message) }
                when {
                    message.suppressRelayAfterLocalHandling -> Unit
                    else -> relayIncomingMessageIfNeeded(message)
                }
                if (message.requireAck) {
                    sendAckIfRequired()
                }
                CoreLogger.i(
                    tag = "BusinessMessageManager",
                    message = "business message duplicate acknowledged type=$type, messageId=${message.messageId}",
                )
                return
            }

            // A message with a terminal rejection is skipped without an ACK.
            SyncInboxReservation.ALREADY_REJECTED -> {
                CoreLogger.w(
                    tag = "BusinessMessageManager",
                    message = "business message terminal rejection skipped type=$type, messageId=${message.messageId}",
                )
                return
            }

            // A busy lease means the message is not processed now, and no ACK is sent.
            SyncInboxReservation.BUSY -> {
                CoreLogger.i(
                    tag = "BusinessMessageManager",
                    message = "business message processing skipped type=$type, messageId=${message.messageId}",
                )
                return
            }

            SyncInboxReservation.ACQUIRED -> Unit
        }

        val result = runCatching {
            requireReceivedRuntime(message)

            // Handlers run only when the message targets this node. Otherwise they are skipped and
            // only the relay happens.
            if (message.shouldHandleBusinessMessageLocally(localSnProvider())) {
                handlers.forEach { handler -> handler.handle(message) }
            } else if (handlers.isNotEmpty()) {
                CoreLogger.i(
                    tag = "BusinessMessageManager",
                    message = "business message local handler skipped because local node is not targeted " +
                        "type=$type, messageId=${message.messageId}",
                )
            }
            if (message.suppressRelayAfterLocalHandling) {
                CoreLogger.i(
                    tag = "BusinessMessageManager",
                    message = "business message relay suppressed after local handling " +
                        "type=$type, messageId=${message.messageId}",
                )
            } else {
                relayIncomingMessageIfNeeded(message)
            }
            // The processed mark is written after the handlers and the relay. A failure in either
            // one therefore leaves the lease unmarked and goes to the failure path.
            processIncomingMessageWithinVersionBoundaryLedgerPhase(versionBoundaryHeld, this, message) {
                processIncomingMessageWithinVersionBoundaryAction(
                    incomingEnvelopePersistenceRequired = incomingEnvelopePersistenceRequired,
                    inboxReserved = inboxReserved,
                    lease = lease,
                    manager = this,
                    receivedDatabase = receivedDatabase,
                    receivedShopScopeToken = receivedShopScopeToken,
                    idempotencyKey = idempotencyKey,
                    message = message,
                )
            }
            // The ACK callback is the last step. Any earlier failure skips it, so no ACK and no
            // afterReceiptCommitted follow.
            if (message.requireAck) {
                sendAckIfRequired()
            }
        }

        val error = result.exceptionOrNull() ?: return
        try {
            // For import failures that shouldRelayAfterIsolatedImportFailure accepts, the relay is
            // still attempted. A failed relay is only logged.
            if (error !is CancellationException &&
                shouldRelayAfterIsolatedImportFailure(message.type, error) &&
                !message.suppressRelayAfterLocalHandling
            ) {
                runCatching { relayIncomingMessageIfNeeded(message) }
                    .onFailure { relayError ->
                        if (relayError is CancellationException) throw relayError
                        CoreLogger.e(
                            tag = "BusinessMessageManager",
                            message = "isolated import relay failed message=$message",
                            throwable = relayError,
                        )
                    }
            }
        } finally {
            // The failure is recorded even when the caller is being cancelled.
            withContext(NonCancellable) {
                processIncomingMessageWithinVersionBoundaryFailure(
                    incomingEnvelopePersistenceRequired = incomingEnvelopePersistenceRequired,
                    inboxReserved = inboxReserved,
                    manager = this@BusinessMessageManager,
                    message = message,
                    error = error,
                    lease = lease,
                    receivedDatabase = receivedDatabase,
                    receivedShopScopeToken = receivedShopScopeToken,
                    idempotencyKey = idempotencyKey,
                    versionBoundaryHeld = versionBoundaryHeld,
                )
            }
        }
        // Cancellation is rethrown after the failure has been recorded. Every other error ends
        // here without propagating.
        if (error is CancellationException) {
            throw error
        }
    }

    /**
     * Runs one ledger step (reserve, mark, release) of an incoming message for manager. Each step
     * is one ledger transaction that re-checks the shop scope itself; it runs under whatever gate
     * the caller holds, and takes none of its own, since the gates are not reentrant.
     */
    internal suspend fun processIncomingMessageWithinVersionBoundaryLedgerPhase(
        versionBoundaryHeld: Boolean,
        manager: BusinessMessageManager,
        message: BusinessMessage,
        block: suspend () -> Unit,
    ) {
        // The runtime is checked before every ledger step, so a replaced runtime cancels the step
        // before it writes.
        manager.requireReceivedRuntime(message)
        block()
    }

    /** Reserves the message in the persistent inbox (or in memory) and returns the lease. */
    private suspend fun processIncomingMessageWithinVersionBoundaryReservation(
        incomingEnvelopePersistenceRequired: Boolean,
        manager: BusinessMessageManager,
        message: BusinessMessage,
        receivedDatabase: CoreRoomDatabase?,
        receivedShopScopeToken: ShopDataScopeToken?,
        idempotencyKey: String,
    ): SyncInboxLeaseReservation {
        // The helper must store a lease in this ref. An empty ref makes the cast below throw.
        val lease = Ref.ObjectRef<Any?>()
        ProcessIncomingMessageWithinVersionBoundary2(
            lease,
            incomingEnvelopePersistenceRequired,
            manager,
            message,
            receivedDatabase,
            receivedShopScopeToken,
            idempotencyKey,
            Ref.BooleanRef(),
        ).invoke()
        // The cast narrows the stored element to the lease that
        // processIncomingMessageWithinVersionBoundary switches on.
        return lease.element as SyncInboxLeaseReservation
    }

    /** Marks the reserved message processed under its lease (and in memory). */
    private suspend fun processIncomingMessageWithinVersionBoundaryAction(
        incomingEnvelopePersistenceRequired: Boolean,
        inboxReserved: Boolean,
        lease: SyncInboxLeaseReservation,
        manager: BusinessMessageManager,
        receivedDatabase: CoreRoomDatabase?,
        receivedShopScopeToken: ShopDataScopeToken?,
        idempotencyKey: String,
        message: BusinessMessage,
    ) {
        // The reservation flag and the lease from the reservation phase are passed in through
        // fresh refs.
        ProcessIncomingMessageWithinVersionBoundary2(
            incomingEnvelopePersistenceRequired,
            Ref.BooleanRef().apply { element = inboxReserved },
            Ref.ObjectRef<Any?>().apply { element = lease },
            manager,
            receivedDatabase,
            receivedShopScopeToken,
            idempotencyKey,
            message,
        ).invoke()
    }

    /** Releases the lease, forgets the in-memory reservation and logs the handling error. */
    private suspend fun processIncomingMessageWithinVersionBoundaryFailure(
        incomingEnvelopePersistenceRequired: Boolean,
        inboxReserved: Boolean,
        manager: BusinessMessageManager,
        message: BusinessMessage,
        error: Throwable,
        lease: SyncInboxLeaseReservation,
        receivedDatabase: CoreRoomDatabase?,
        receivedShopScopeToken: ShopDataScopeToken?,
        idempotencyKey: String,
        versionBoundaryHeld: Boolean,
    ) {
        // The failure step runs inside coroutineScope and receives that scope, so the caller waits
        // for any child work it launches.
        coroutineScope {
            ProcessIncomingMessageWithinVersionBoundary5Failure3(
                incomingEnvelopePersistenceRequired,
                Ref.BooleanRef().apply { element = inboxReserved },
                manager,
                message,
                error,
                Ref.ObjectRef<Any?>().apply { element = lease },
                receivedDatabase,
                receivedShopScopeToken,
                idempotencyKey,
                versionBoundaryHeld,
            ).invoke(this)
        }
    }

    // Only one listener is kept. Each registration replaces the previous one.
    private var ordergoListener: OrdergoListener? = null

    /**
     * 注册订购消息监听器。
     */
    fun registerOrdergoListener(listener: OrdergoListener) {
        ordergoListener = listener
    }

    /**
     * 处理一期刚需业务消息。收到 SLAVE_REPORT 时只记录日志，不执行业务。
     */
    fun handle(payload: String) {
        // Decodes without an expected shop id. An undecodable payload is ignored.
        val message = BusinessMessageCodec.decodeOrNull(null, payload) ?: return
        // Heartbeats, reports, report results, audit requests and business ACKs are not logged on
        // arrival.
        if (
            message.type != BusinessMessageType.HEARTBEAT &&
            message.type != BusinessMessageType.SLAVE_REPORT &&
            message.type != BusinessMessageType.REPORT_RESULT &&
            message.type != BusinessMessageType.ORDER_AUDIT_REQUEST &&
            message.type != BusinessMessageType.BUSINESS_ACK
        ) {
            CoreLogger.i(
                "BusinessMessageManager",
                "收到业务消息 type=${message.type} messageId=${message.messageId} source=${message.sourceSn}"
            )
        }
        // A BUSINESS_ACK is confirmed in the ledger and not relayed.
        if (message.type == BusinessMessageType.BUSINESS_ACK) {
            handleBusinessAck(message)
            return
        }
        // An ORDERGO message is relayed first, then the listener gets the single target SN. With
        // zero or several targets the listener receives an empty string.
        if (message.type == BusinessMessageType.ORDERGO) {
            relayIncomingMessageIfNeeded(message)
            // 收到订购消息，转发给UI触发界面打开
            ordergoListener?.onOrdergoReceived(message.targetSns.singleOrNull().orEmpty())
            return
        }
        // A SLAVE_REPORT is only logged and is neither relayed nor handled.
        if (message.type == BusinessMessageType.SLAVE_REPORT) {
            CoreLogger.i(
                "BusinessMessageManager",
                "\u670d\u52a1\u7aef\u5df2\u5f15\u5165\u540e\u7aef\u8ba2\u8d2d\u6d41\u7a0b\uff0c\u4e0d\u518d\u7edf\u8ba1\u95e8\u5e97\u8ba2\u8d2d/\u9000\u8ba2\u4e0a\u62a5 messageId=${message.messageId}"
            )
            return
        }
        // All other types are relayed, when relaying applies, without any local handling here.
        relayIncomingMessageIfNeeded(message)
    }

    /**
     * Applies a received BUSINESS_MESSAGE_ACK: its sender has processed the message named by the
     * ACK's businessKey (or the messageId in its body), so that peer's delivery of the outbox event
     * is marked acknowledged. Failures are logged; the sender's next ACK confirms again.
     */
    private fun applyAcknowledgement(ack: BusinessMessage) {
        try {
            // The acknowledged event id is the ACK's business key, or else the messageId in its
            // JSON body. For example, a blank key with body {"messageId":"m1"} gives "m1". With
            // neither, the ACK is ignored.
            val eventId = ack.businessKey?.takeIf(String::isNotBlank)
                ?: JSONObject(ack.body).optString("messageId").takeIf(String::isNotBlank)
                ?: return
            // An ACK without a bound database or token is dropped silently. A body that is not
            // JSON throws and is caught and logged below.
            val database = ack.receivedDatabase ?: return
            val token = ack.receivedShopScopeToken ?: return
            SyncEventLedger.markPeerAcknowledged(ack.shopId, database, token, eventId, ack.sourceSn)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            CoreLogger.e("BusinessMessageManager", "业务消息ACK处理失败 ack=$ack", e)
        }
    }

    private fun handleBusinessAck(message: BusinessMessage) {
        // Only an ACK addressed to this device is confirmed. The wake-up runs only when the ledger
        // reports a confirmation.
        if (localSnProvider() !in message.targetSns) return
        val db = message.receivedDatabase ?: return
        val ledgerBusinessKey = message.businessKey?.takeIf { it.isNotBlank() }
        val confirmed = eventLedger.confirmAck(
            db = db,
            messageId = message.messageId,
            sourceSn = message.sourceSn,
            businessKey = ledgerBusinessKey
        )
        if (confirmed) {
            onReliableMessagePersisted()
        }
    }

    /**
     * 本机为主机时，把收到的业务消息转发给除来源设备和本机之外的目标设备。
     */
    fun relayIncomingMessageIfNeeded(message: BusinessMessage) {
        // Only the host relays, and only for types that shouldRelayIncomingBusinessMessage
        // accepts. The source device and this device are removed from the resolved targets.
        if (!shouldRelayIncomingBusinessMessage(message.type)) return
        val syncManager = syncManagerProvider() ?: return
        val isHost = syncManager.latestRoleDecision?.localProfile?.isHost
        if (isHost != true) return
        val localSn = localSnProvider()
        val relayTargets = resolveBusinessMessageTargetSns(
            message,
            syncManager.businessPeers,
            syncManager.getKnownPeers(),
            routeResolver,
            isHost
        ).filter { sn -> sn != message.sourceSn && sn != localSn }
        val relayMessage = message.copy(targetSns = relayTargets.toSet())
        // The backend-report flag is set onto the copy explicitly, so the ledger rules below see
        // the original value.
        relayMessage.backendReportSatisfiedOnCurrentDevice = message.backendReportSatisfiedOnCurrentDevice
        // 没有转发目标时，部分消息仍需在本机事件账本中登记
        val requiresLocalLedgerRecord = when (relayMessage.type.ordinal) {
            7 -> {
                val orderId = relayMessage.orderId
                orderId != null && orderId.toLong() > 0L
            }
            12 -> !relayMessage.backendReportSatisfiedOnCurrentDevice && !relayMessage.businessKey.isNullOrBlank()
            else -> false
        }
        val persistWithoutTargets =
            message.type == BusinessMessageType.ORDER_AUDIT_REQUEST || requiresLocalLedgerRecord
        // A persistent type is written to the outbox when it has relay targets, or when it must be
        // recorded anyway; in the second case the target list may be empty.
        if (message.type.requiresPersistentDelivery() && (relayTargets.isNotEmpty() || persistWithoutTargets)) {
            val database = checkNotNull(message.receivedDatabase)
            val encoded = BusinessMessageCodec.encode(relayMessage)
            val scopeToken = checkNotNull(message.receivedShopScopeToken)
            persistOutgoing(database, relayMessage, encoded, relayTargets, scopeToken, null)
        }
        // With no relay targets, nothing is sent. Only the local-ledger cases are marked
        // processed.
        if (relayTargets.isEmpty()) {
            if (requiresLocalLedgerRecord) {
                val database = checkNotNull(message.receivedDatabase)
                val scopeToken = checkNotNull(message.receivedShopScopeToken)
                eventLedger.markProcessed(database, relayMessage.messageId, relayMessage.shopId, scopeToken)
            }
            return
        }
        // Non-persistent types are sent immediately through dispatch with the received token.
        if (!message.type.requiresPersistentDelivery()) {
            val result = dispatch(relayMessage, message.receivedShopScopeToken)
            CoreLogger.i(
                "BusinessMessageManager",
                "business message relayed type=${message.type} messageId=${message.messageId} source=" +
                    "${message.sourceSn} targets=${result.targetSns.size} success=${result.successSns.size}"
            )
            return
        }
        try {
            // Persistent relays are not sent here. The wake-up callback is raised after the outbox
            // write, and a callback failure is only logged.
            onReliableMessagePersisted()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            CoreLogger.e(
                "BusinessMessageManager",
                "\u4e2d\u7ee7\u5df2\u6301\u4e45\u5316\uff0c\u53d1\u9001\u5524\u9192\u5931\u8d25 message=$relayMessage",
                e
            )
        }
    }

    // The outbox replay state: a paging cursor, the scope it belongs to, and the start time of the
    // current pass.
    var replayCursor: SyncOutboxEntity? = null
    var replayCursorScope: Triple<ShopDataScopeToken, Long, String>? = null
    var replayScanStartedAtMillis: Long = 0L
    val replayInProgress = AtomicBoolean(false)
    val replayRestartRequested = AtomicBoolean(false)

    /** Replays one batch of pending business outbox entries; only one replay runs at a time. */
    internal fun replayPendingMessagesWithResult(): BusinessOutboxReplayResult {
        // A second caller while a replay runs gets an empty result immediately instead of waiting.
        if (!replayInProgress.compareAndSet(false, true)) return BusinessOutboxReplayResult()
        try {
            val token = localShopTokenProvider()
            val database = CoreDatabaseManager.getDatabase()
            // A pending restart request is consumed here, and it clears the cursor so the outbox
            // is read from the start.
            if (replayRestartRequested.getAndSet(false)) replayCursor = null
            val minimumVersion = minimumRequestVersionProvider.invoke()
            val scope = Triple(token, minimumVersion, localSnProvider.invoke())
            // A change of shop token, reset minimum version or local SN restarts the retry window
            // and the cursor.
            if (replayCursorScope != scope) {
                retryWindow.restart(null)
                replayCursorScope = scope
                replayCursor = null
            }
            // The batch size is 8. coerceIn(1, 1000) leaves that value unchanged.
            val batchSize = 8.coerceIn(1, 1000)
            // The scan time is fixed at the start of each pass and passed as updatedBeforeEpochMs
            // on every page of that pass.
            if (replayCursor == null) replayScanStartedAtMillis = System.currentTimeMillis()
            val pendingEvents = try {
                eventLedger.pendingOutgoing(
                    database = database,
                    expectedShopToken = token,
                    limit = batchSize,
                    afterEvent = replayCursor,
                    updatedBeforeEpochMs = replayScanStartedAtMillis,
                )
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Throwable) {
                CoreLogger.e(TAG, "load pending business messages failed", cause)
                return BusinessOutboxReplayResult()
            }
            // A full batch keeps its last event as the cursor for the next call. For example, 8
            // events set the cursor and the result reports more pending, while 5 events clear it
            // so the next call starts a new pass.
            replayCursor = pendingEvents.takeIf { it.size == batchSize }?.lastOrNull()
            val replayManager = syncManagerProvider.invoke()
            // Peer discovery is refreshed when any master data request is pending, so their
            // routing can use the current topology.
            if (replayManager != null && pendingEvents.any { it.eventType == "MASTER_DATA_SYNC_REQUEST" }) {
                try {
                    replayManager.discoverPeers()
                } catch (cause: CancellationException) {
                    throw cause
                } catch (cause: Throwable) {
                    CoreLogger.e(
                        TAG,
                        "refresh master data request replay topology failed",
                        cause,
                    )
                }
            }
            // Each event either becomes a prepared replay or returns null. A null is either
            // retired, skipped for a later pass, or recorded as failed.
            val prepared = pendingEvents.mapNotNull { event ->
                if (retryWindow.isExhausted(event.eventId)) return@mapNotNull null
                // Set once the retry window has been opened for this event with its resolved targets.
                var retryStarted = false
                try {
                    val message = BusinessMessageCodec.decode(event.shopId, event.payloadJson)
                    val replayDecision = replayManager?.getLatestRoleDecision()
                    // On a non-host device, covered types go out only when a master peer is
                    // selected and replica delivery to that master is allowed.
                    if (replayDecision?.localProfile?.isHost == false &&
                        message.type in ReplicaSnapshotDelivery.coveredTypes
                    ) {
                        val pushPeerSn = replayDecision.selectedMasterPeer?.profile?.sn
                            ?: return@mapNotNull null
                        if (!replicaDeliveryAllowed.invoke(
                                pushPeerSn,
                                localShopTokenProvider.invoke(),
                                message.messageId,
                            )
                        ) {
                            return@mapNotNull null
                        }
                    }
                    if (message.type == BusinessMessageType.INVENTORY_CHANGED && replayManager != null) {
                        val decision = replayManager.getLatestRoleDecision()
                        // The inventory authority is this device when it is the host, and
                        // otherwise the selected master. With no role decision there is no
                        // authority and no check.
                        val authoritySn = when {
                            decision == null -> null
                            decision.localProfile?.isHost == true -> decision.localProfile?.sn
                            else -> decision.selectedMasterPeer?.profile?.sn
                        }
                        if (authoritySn != null && message.sourceSn != authoritySn) {
                            // Inventory changes not authored by the current master are retired,
                            // unless the backend still has to receive them.
                            if (event.backendRequired && !event.backendAcknowledged) {
                                CoreLogger.w(
                                    TAG,
                                    "non-master inventory delivery stopped with backend responsibility retained event=$event",
                                )
                                return@mapNotNull null
                            }
                            retireSupersededEvent(
                                database,
                                token,
                                event,
                                "obsolete_non_master_inventory_projection",
                            )
                            return@mapNotNull null
                        }
                    }
                    // Early master data requests stay in the outbox for a later pass.
                    if (shouldDeferInitialMasterDataRequestReplay(
                            message.type,
                            event.retryCount,
                            event.createdAt,
                            System.currentTimeMillis(),
                        )
                    ) return@mapNotNull null
                    // Events older than the reset minimum are retired. A failed retirement is
                    // logged, and the event is skipped either way.
                    if (
                        message.type.referencesBusinessDatabaseGeneration() &&
                        message.masterDataVersion < minimumRequestVersionProvider.invoke()
                    ) {
                        try {
                            retireSupersededEvent(
                                database,
                                token,
                                event,
                                "before_reset_version current=$minimumVersion",
                            )
                        } catch (cause: CancellationException) {
                            throw cause
                        } catch (cause: Throwable) {
                            CoreLogger.e(TAG, "retire obsolete business outbox failed eventId=${event.eventId}", cause)
                        }
                        return@mapNotNull null
                    }
                    // Without a sync manager the event is recorded as failed and left pending.
                    if (replayManager == null) {
                        try {
                            eventLedger.markDispatchFailed(
                                shopId = message.shopId,
                                database = database,
                                expectedShopToken = token,
                                eventId = message.messageId,
                                error = "\u540c\u6b65\u670d\u52a1\u5c1a\u672a\u521d\u59cb\u5316",
                            )
                        } catch (cause: CancellationException) {
                            throw cause
                        } catch (ignored: Throwable) {
                            // The event stays pending; a failed record is not fatal here.
                        }
                        return@mapNotNull null
                    }
                    // This is the leader SN from the role coordinator token, which can differ from
                    // the selected master used further down.
                    val topologyMasterSn = replayManager
                        .currentRoleCoordinatorToken()
                        ?.leaderSn
                    // Audit events without a detail snapshot, or not authored by the current
                    // leader, are retired instead of replayed.
                    if (
                        message.type in setOf(
                            BusinessMessageType.ORDER_AUDIT_RESULT,
                            BusinessMessageType.ORDER_AUDIT_STATUS_CHANGED,
                        )
                    ) {
                        // An audit event without a detail snapshot, or one from a source other
                        // than the leader, is retired with the same reason.
                        val detailSnapshot = JSONObject(message.body).optString("detailSnapshot")
                        if (detailSnapshot.isBlank()) {
                            retireSupersededEvent(
                                database,
                                token,
                                event,
                                "replaced_by_master_approval_snapshot",
                            )
                            return@mapNotNull null
                        }
                        if (topologyMasterSn != null && message.sourceSn != topologyMasterSn) {
                            retireSupersededEvent(
                                database,
                                token,
                                event,
                                "replaced_by_master_approval_snapshot",
                            )
                            return@mapNotNull null
                        }
                    }
                    val payload = SyncPayload(SyncPayloadType.DATA, event.payloadJson)
                    val currentDecision = replayManager.getLatestRoleDecision()
                    // The selected master only counts while this device is not the host and
                    // the master is seen as a host among the business peers.
                    val masterSn = currentDecision?.let { decision ->
                        decision.selectedMasterPeer?.profile?.sn?.takeIf { selectedSn ->
                            decision.localProfile?.isHost != true &&
                                replayManager.getBusinessPeers().any { peer ->
                                    peer.profile.sn == selectedSn && peer.profile.isHost == true
                                }
                        }
                    }
                    // An event that completedMasterDataRequestReason reports as complete is
                    // retired with that reason. The method can query the ledger for pending
                    // acknowledgements per target.
                    val completedReason = completedMasterDataRequestReason(
                        message,
                        localSnProvider.invoke(),
                        localShopIdProvider.invoke(),
                        minimumVersion,
                        currentDecision?.localProfile?.isHost,
                        masterSn,
                    ) { targetSn: String ->
                        eventLedger.hasPendingMessageAcknowledgement(database, token, event.eventId, targetSn)
                    }
                    if (completedReason != null) {
                        retireSupersededEvent(database, token, event, completedReason)
                        return@mapNotNull null
                    }
                    val localShopId = localShopIdProvider.invoke()
                    // A rerouted request is written as a new outbox entry and the old one is
                    // retired, so the old event is not sent. A failure in either step is logged.
                    val rerouted = if (localShopId != null) {
                        rerouteMasterDataRequest(
                            message,
                            localSnProvider.invoke(),
                            localShopId,
                            minimumVersion,
                            masterSn,
                        )
                    } else {
                        null
                    }
                    if (rerouted != null) {
                        try {
                            persistOutgoing(
                                database,
                                rerouted,
                                BusinessMessageCodec.encode(rerouted),
                                rerouted.targetSns,
                                token,
                                null,
                            )
                            retireSupersededEvent(
                                database,
                                token,
                                event,
                                "rerouted replacement=${rerouted.messageId}",
                            )
                            CoreLogger.i(
                                TAG,
                                "master data request rerouted oldMessageId=${message.messageId} " +
                                    "newMessageId=${rerouted.messageId} " +
                                    "oldTargets=${message.targetSns} " +
                                    "newTargets=${rerouted.targetSns} " +
                                    "shopId=${message.shopId} " +
                                    "masterDataVersion=${message.masterDataVersion} " +
                                    "body=${message.body}",
                            )
                        } catch (cause: CancellationException) {
                            throw cause
                        } catch (cause: Throwable) {
                            CoreLogger.e(
                                TAG,
                                "persist master data request reroute failed messageId=${message.messageId}",
                                cause,
                            )
                        }
                        return@mapNotNull null
                    }
                    // These are the targets stored on the outbox entry. They are merged with the
                    // current peers and role to get the live target list, with this device
                    // removed.
                    val storedTargets = JSONArray(event.targetSnsJson)
                        .let { array -> List(array.length(), array::getString) }
                        .toSet()
                    val peersBySn = replayManager.getBusinessPeers().associateBy { it.profile.sn }
                    val peerDecision = replayManager.getLatestRoleDecision()
                    val resolvedTargets = message.resolveBusinessReplayTargetSns(
                        storedTargets,
                        peersBySn.values.toList(),
                        peerDecision?.localProfile?.isHost,
                    ).filter { it != localSnProvider.invoke() }
                    // Covered types reach a target only when it is a dining queue device receiving
                    // a DINING_QUEUE_CHANGED, or when replica delivery is allowed for it.
                    val targetSns = resolvedTargets.filter { targetSn ->
                        val peer = peersBySn[targetSn]
                        message.type !in ReplicaSnapshotDelivery.coveredTypes ||
                            (message.type == BusinessMessageType.DINING_QUEUE_CHANGED &&
                                peer?.profile?.deviceType == SyncDeviceType.DINING_QUEUE) ||
                            replicaDeliveryAllowed.invoke(
                                targetSn,
                                localShopTokenProvider.invoke(),
                                message.messageId,
                            )
                    }
                    // An event with no reachable target is skipped without a failure record or a
                    // retry attempt.
                    if (targetSns.isEmpty()) return@mapNotNull null
                    // A non-host device that sends a transferable event only to its master reopens
                    // that master's acknowledgement for handoff.
                    if (currentDecision?.localProfile?.isHost == false && masterSn != null) {
                        if (message.type.name in transferableBusinessEventTypes &&
                            targetSns.size == 1 &&
                            targetSns.single() == masterSn
                        ) {
                            eventLedger.reopenMasterAcknowledgementForHandoff(
                                database,
                                token,
                                event.eventId,
                                event.shopId,
                                localSnProvider.invoke(),
                                masterSn,
                                LinkedHashSet(transferableBusinessEventTypes),
                            )
                        }
                    }
                    // A refused attempt skips the event for now. After this point, a failure no
                    // longer opens another attempt in the catch block.
                    if (!retryWindow.tryBegin(event.eventId, targetSns.toSet())) return@mapNotNull null
                    retryStarted = true
                    val aggregateId = message.orderId?.toString()
                        ?: message.tableId?.toString()
                        ?: message.businessKey
                        ?: ""
                    // The decoded body must match the outbox identity (id, shop, source, type,
                    // aggregate). A mismatch throws, and the event is recorded as failed in the
                    // catch block.
                    require(
                        message.messageId == event.eventId &&
                            message.shopId == event.shopId &&
                            message.sourceSn == event.sourceSn &&
                            message.type.name == event.eventType &&
                            aggregateId == event.aggregateId
                    ) {
                        "\u4e1a\u52a1\u6d88\u606f\u6b63\u6587\u4e0e\u53d1\u4ef6\u8eab\u4efd\u4e0d\u4e00\u81f4 event=$event"
                    }
                    // An event that ended after it was scanned is not resent.
                    if (!eventLedger.revalidateOutgoing(database, token, event)) {
                        CoreLogger.i(
                            TAG,
                            "\u4e1a\u52a1\u6d88\u606f\u626b\u63cf\u540e\u5df2\u7ed3\u675f\uff0c\u4e0d\u91cd\u590d\u6062\u590d event=$event",
                        )
                        return@mapNotNull null
                    }
                    try {
                        // The outbox entry is rewritten with the current targets and its own
                        // backend flag. A failed rewrite is logged and the replay continues.
                        persistOutgoing(
                            database,
                            message,
                            payload.body,
                            targetSns,
                            token,
                            event.backendRequired,
                        )
                    } catch (cause: CancellationException) {
                        throw cause
                    } catch (cause: Throwable) {
                        CoreLogger.e(
                            TAG,
                            "refresh pending business outbox targets failed eventId=${event.eventId}",
                            cause,
                        )
                    }
                    // Targets whose acknowledgement cannot be read are kept as still pending.
                    val pendingTargets = targetSns.filter { targetSn ->
                        try {
                            eventLedger.hasPendingMessageAcknowledgement(database, token, event.eventId, targetSn)
                        } catch (cause: CancellationException) {
                            throw cause
                        } catch (cause: Throwable) {
                            true
                        }
                    }
                    if (retryWindow.isLastAttempt(event.eventId)) {
                        CoreLogger.w(
                            TAG,
                            "last automatic replay in current connection round; pending data retained event=$event",
                        )
                    }
                    // Only the targets still waiting for an acknowledgement are kept in the
                    // replay, so they are the only ones sent to.
                    PendingBusinessReplay(
                        event = event,
                        message = message,
                        payload = payload,
                        payloadBytes = payload.body
                            .toByteArray(Charsets.UTF_8)
                            .size
                            .toLong(),
                        targetSns = pendingTargets.toMutableList(),
                    )
                } catch (cause: CancellationException) {
                    throw cause
                } catch (cause: Exception) {
                    // A failure before an attempt opened still opens one with the stored targets,
                    // so it counts against the retry window. Stored targets that do not parse
                    // count as none.
                    if (!retryStarted) {
                        val storedTargets = try {
                            JSONArray(event.targetSnsJson)
                                .let { array -> List(array.length(), array::getString) }
                                .toSet()
                        } catch (parseCause: CancellationException) {
                            throw parseCause
                        } catch (parseCause: Throwable) {
                            emptySet()
                        }
                        retryWindow.tryBegin(event.eventId, storedTargets)
                    }
                    CoreLogger.e(TAG, "prepare business replay failed event=$event", cause)
                    try {
                        // The failure is recorded with the full stack trace. A failed record is
                        // logged, and the event stays pending.
                        eventLedger.markDispatchFailed(
                            shopId = event.shopId,
                            database = database,
                            expectedShopToken = token,
                            eventId = event.eventId,
                            error = cause.stackTraceToString(),
                        )
                    } catch (dispatchCause: CancellationException) {
                        throw dispatchCause
                    } catch (dispatchCause: Exception) {
                        CoreLogger.e(
                            TAG,
                            "defer business replay failed event=$event originalFailure=$cause",
                            dispatchCause,
                        )
                    }
                    null
                }
            }
            var delivered = 0
            var released = 0
            // Replays are grouped per target. For example, E1 for [A, B] and E2 for [A] send E1
            // and E2 to A, and E1 to B.
            if (replayManager != null && prepared.isNotEmpty()) {
                val batches = LinkedHashMap<ReplayTargetBatchKey, MutableList<PendingBusinessReplay>>()
                prepared.forEach { replay ->
                    replay.targetSns.forEach { targetSn ->
                        batches.getOrPut(ReplayTargetBatchKey(targetSn)) { ArrayList() }.add(replay)
                    }
                }
                // Event id to the targets that accepted it.
                val acceptedTargets = ConcurrentHashMap<String, Set<String>>()
                val batchesByTarget = batches.entries.groupBy { it.key.targetSn }
                dispatchBusinessMessageTargets(
                    batchesByTarget.keys.toList(),
                    { targetSn: String -> "messages=${batchesByTarget[targetSn].orEmpty().sumOf { it.value.size }}" },
                    { targetSn: String ->
                        batchesByTarget[targetSn].orEmpty().flatMap { it.value }.forEach { replay ->
                            if (replayManager.sendPayload(targetSn, replay.payload)) {
                                acceptedTargets.merge(replay.event.eventId, setOf(targetSn)) { old, added -> old + added }
                            }
                        }
                        true
                    },
                )
                prepared.forEach { replay ->
                    val accepted = acceptedTargets[replay.event.eventId] ?: emptySet()
                    // An event counts as delivered when at least one target accepted it.
                    if (accepted.isNotEmpty()) delivered++
                    val failedTargets = replay.targetSns.filter { it !in accepted }
                    // A replay with no targets, or with any target that did not accept it, is
                    // recorded as failed in the ledger.
                    if (replay.targetSns.isEmpty() || failedTargets.isNotEmpty()) {
                        try {
                            val reason = if (replay.targetSns.isEmpty()) {
                                "\u5c40\u57df\u7f51\u5185\u6ca1\u6709\u53ef\u63a5\u6536\u8bbe\u5907"
                            } else {
                                "\u4e1a\u52a1\u6d88\u606f\u90e8\u5206\u6216\u5168\u90e8\u53d1\u9001\u5931\u8d25: " +
                                    failedTargets.joinToString()
                            }
                            eventLedger.markDispatchFailed(
                                shopId = replay.message.shopId,
                                database = database,
                                expectedShopToken = token,
                                eventId = replay.message.messageId,
                                error = reason,
                            )
                        } catch (cause: CancellationException) {
                            throw cause
                        } catch (ignored: Throwable) {
                            // The event stays pending; a failed record is not fatal here.
                        }
                    }
                    // Release the retry slot once every target has acknowledged the event.
                    val acknowledged = replay.targetSns.isNotEmpty() && replay.targetSns.all { targetSn ->
                        try {
                            !eventLedger.hasPendingMessageAcknowledgement(
                                database,
                                token,
                                replay.event.eventId,
                                targetSn,
                            )
                        } catch (cause: CancellationException) {
                            throw cause
                        } catch (cause: Throwable) {
                            false
                        }
                    }
                    if (acknowledged) {
                        val eventId = replay.event.eventId
                        synchronized(retryWindow) {
                            retryWindow.map.remove(eventId)
                            released++
                        }
                    }
                }
            }
            // The result reports delivered and released counts and whether a cursor remains for
            // another page.
            return BusinessOutboxReplayResult(delivered, released, replayCursor != null)
        } finally {
            // The in-progress flag is cleared on every exit, including early returns and
            // exceptions.
            replayInProgress.set(false)
        }
    }


    fun requireReceivedRuntime(message: BusinessMessage) {
        // A message with no recorded runtime always passes. Otherwise the current manager must be
        // the very same instance, compared by identity.
        val receivedRuntime = message.receivedSyncManager ?: return
        if (syncManagerProvider() !== receivedRuntime) {
            // Throwing CancellationException makes the callers above rethrow it instead of logging
            // it as an ordinary failure.
            throw CancellationException(
                "业务消息接收实例已替换 token=${message.receivedShopScopeToken} message=$message",
            )
        }
    }

    fun retireSupersededEvent(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        event: SyncOutboxEntity,
        reason: String,
    ) {
        // Retirement is matched on event id, shop, type and aggregate id. If nothing is retired,
        // check throws IllegalStateException.
        val retired = SyncEventLedger.retireOutgoingSuperseded(
            database,
            token,
            event.eventId,
            event.shopId,
            event.eventType,
            event.aggregateId,
        )
        check(retired) {
            "旧消息退休未落库 reason=$reason event=$event"
        }
        CoreLogger.i(logTag, "business outbox superseded reason=$reason event=$event")
    }

    fun sendBusinessMessageAck(message: BusinessMessage) {
        // Ack goes to the peer that delivered the message, falling back to its origin.
        val receipt = message.receivedFromSn?.takeIf(String::isNotBlank)
            ?: message.sourceSn.takeIf(String::isNotBlank)
            ?: return
        val localSn = localSnProvider()
        // The ACK carries the original id in businessKey, which applyAcknowledgement reads first.
        // It sets requireAck false, so the ACK itself is never acknowledged.
        dispatch(
            BusinessMessage(
                messageId = UUID.randomUUID().toString(),
                type = BusinessMessageType.BUSINESS_MESSAGE_ACK,
                shopId = message.shopId,
                masterDataVersion = localMasterDataVersionProvider(),
                sourceSn = localSn,
                sourceEndpoint = localEndpointProvider(),
                targetSns = setOf(receipt),
                businessKey = message.messageId,
                body = JSONObject()
                    .put("messageId", message.messageId)
                    .put("processedAtMillis", System.currentTimeMillis())
                    .toString(),
                requireAck = false,
            ),
        )
    }

}
