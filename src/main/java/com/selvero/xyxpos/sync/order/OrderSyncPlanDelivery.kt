package com.selvero.xyxpos.sync.order

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.app.CoreHistorySyncPriority
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderSyncBundle
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.MasterDataVersionStore
import com.selvero.xyxpos.core.data.sync.SyncEventLedger
import com.selvero.xyxpos.core.data.sync.SyncOutboxEntity
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.SyncLeaderFenceRejectedException
import com.selvero.xyxpos.sync.core.SyncLeaderFenceRejection
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import com.selvero.xyxpos.sync.model.SyncPayload
import com.selvero.xyxpos.sync.model.SyncPayloadType
import com.selvero.xyxpos.sync.order.OrderSyncTaskService.FrozenOrderSyncIntent
import com.selvero.xyxpos.sync.order.OrderSyncTaskService.OrderSyncAttemptResult
import com.selvero.xyxpos.sync.order.OrderSyncTaskService.PreparedOrderSyncPlan
import com.selvero.xyxpos.sync.task.SyncDataTaskChunk
import com.selvero.xyxpos.sync.task.SyncDataTaskCodec
import com.selvero.xyxpos.sync.task.SyncDataTaskComplete
import com.selvero.xyxpos.sync.task.SyncDataTaskPlan
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/*
 * The order replication core of OrderSyncTaskService: an order snapshot is frozen into the order
 * task outbox (event type ORDER_SYNC_TASK_OUTBOX, event id = the frozen envelope's commandId, the
 * payload its JSON), signed with the serving master's fence, sent to each target as a chunked
 * task (META, CHUNKs, COMPLETE on the DATA lane) and acknowledged by the target's task RESULT
 * (PickupSyncLambda id 20 completes the import ACK registry).
 */

private const val TAG = "OrderSyncTaskService"

/** The outbox event type of order tasks (SyncEventLedger.pendingOutgoingByEventType reads it). */
internal const val ORDER_SYNC_TASK_OUTBOX = "ORDER_SYNC_TASK_OUTBOX"

/** Task content type of an order snapshot (the envelope's taskType). */
internal const val ORDER_SYNC_TASK_TYPE = "order_sync"

/** Task content type of an order mutation command. */
internal const val ORDER_MUTATION_TASK_TYPE = "order_mutation_v1"

/** How long a sender waits for the target's import ACK (not told anywhere; chosen). */
internal const val ORDER_IMPORT_ACK_TIMEOUT_MS = 30_000L

/** The user-interaction quiet time an outbox replay waits for (not told anywhere; chosen). */
private const val ORDER_PUBLICATION_INTERACTION_QUIET_MS = 1_000L

/**
 * Freezes [bundle] of [orderId] into the order task outbox for [targets] and signs it with the
 * manager's current role coordinator fence. The frozen envelope carries no fence, so a later
 * recovery can sign it again under the fence current then.
 */
internal fun OrderSyncTaskService.prepareOrderSyncPlan(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    manager: MasterSlaveSyncManager,
    config: SyncLocalDeviceConfig,
    orderId: Long,
    targets: List<String>,
    bundle: OrderSyncBundle,
    currentLane: () -> Unit,
): PreparedOrderSyncPlan {
    currentLane()
    ShopDataScope.requireUnchanged(token)
    require(bundle.order.id == orderId && bundle.order.deptId == token.shopId) {
        "订单同步快照与请求不一致 orderId=$orderId token=$token"
    }
    val frozen = OrderSyncCodec.buildEnvelope(
        bundle,
        config.sn,
        config.displayName,
        bundle.order.updateTime.orEmpty(),
        MasterDataVersionStore.requestVersion(database, token),
        null,
    )
    val payloadJson = OrderSyncCodec.encode(frozen)
    SyncEventLedger.enqueueOutgoing(
        database,
        frozen.commandId,
        token.shopId,
        config.sn,
        ORDER_SYNC_TASK_OUTBOX,
        orderId.toString(),
        payloadJson,
        targets,
        false,
        token,
        currentLane,
    )
    val fence = manager.currentRoleCoordinatorToken()
        ?: throw SyncLeaderFenceRejectedException(SyncLeaderFenceRejection.MASTER_UNAVAILABLE)
    return signFrozenOrderSyncIntent(fence, FrozenOrderSyncIntent(orderId, frozen, payloadJson))
}

/**
 * Reads an order task outbox row back into its frozen intent: the payload must decode, belong to
 * the row's shop, order and source, and hash to the row's event id.
 */
internal fun OrderSyncTaskService.restoreFrozenOrderSyncIntent(
    event: SyncOutboxEntity,
    config: SyncLocalDeviceConfig,
    shopToken: ShopDataScopeToken,
): FrozenOrderSyncIntent {
    ShopDataScope.requireUnchanged(shopToken)
    require(event.shopId == shopToken.shopId && event.eventType == ORDER_SYNC_TASK_OUTBOX) {
        "订单 Outbox 不属于当前店铺 event=${event.eventId}"
    }
    require(event.sourceSn == config.sn) { "订单 Outbox 来源不是本机 event=${event.eventId}" }
    val envelope = OrderSyncCodec.decode(event.payloadJson)
    require(envelope.taskType == ORDER_SYNC_TASK_TYPE) { "订单 Outbox 任务类型无效 event=${event.eventId}" }
    require(OrderSyncCodec.requireCommandId(event.payloadJson, envelope) == event.eventId) {
        "订单 Outbox 命令编号与事件不一致 event=${event.eventId}"
    }
    val orderId = event.aggregateId.toLongOrNull()
        ?: throw IllegalArgumentException("订单 Outbox 缺少订单编号 event=${event.eventId}")
    require(envelope.order.id == orderId && envelope.order.deptId == shopToken.shopId) {
        "订单 Outbox 订单不匹配 event=${event.eventId}"
    }
    return FrozenOrderSyncIntent(orderId, envelope, event.payloadJson)
}

/**
 * Signs a frozen intent with [fence] (which must be the current transaction fence of this device)
 * and cuts the signed envelope into a task plan; the plan keeps the outbox event it came from.
 */
internal fun OrderSyncTaskService.signFrozenOrderSyncIntent(
    fence: SyncLeaderFenceToken,
    intent: FrozenOrderSyncIntent,
): PreparedOrderSyncPlan {
    val manager = syncManager
        ?: throw SyncLeaderFenceRejectedException(SyncLeaderFenceRejection.MASTER_UNAVAILABLE)
    manager.requireValidatedTransactionFenceAuthority(fence, currentLocalSn())
    require(fence.shopId == intent.envelope.order.deptId) { "订单同步租约不属于订单店铺 orderId=${intent.orderId}" }
    val unsigned = intent.envelope.copy(
        commandId = "",
        leaderSn = fence.leaderSn,
        leaderEpoch = fence.epoch,
        leaderLeaseId = fence.leaseId,
    )
    val signed = unsigned.copy(commandId = OrderSyncCommandId.fromJson(OrderSyncCodec.encode(unsigned)))
    val plan = SyncDataTaskCodec.buildStablePlan(
        "order_${intent.orderId}.json",
        OrderSyncCodec.encode(signed),
        ORDER_SYNC_TASK_TYPE,
    )
    return PreparedOrderSyncPlan(
        intent.orderId,
        plan,
        fence,
        intent.envelope.commandId,
        intent.payloadJson,
    )
}

/** The task messages of [plan] as the receiver's SyncDataTaskCodec.decodeMessage reads them. */
internal fun orderTaskPayloads(plan: SyncDataTaskPlan, onChunk: (sent: Int, total: Int) -> Unit): Sequence<SyncPayload> = sequence {
    val meta = plan.meta
    yield(SyncPayload(SyncPayloadType.DATA, JSON.toJSONString(mapOf("taskKind" to "META", "meta" to meta))))
    for (index in 0 until meta.totalChunks) {
        val from = index * meta.chunkSize
        val to = minOf(plan.contentBytes.size, from + meta.chunkSize)
        val chunk = SyncDataTaskChunk(
            taskId = meta.taskId,
            chunkIndex = index,
            totalChunks = meta.totalChunks,
            dataBase64 = android.util.Base64.encodeToString(
                plan.contentBytes.copyOfRange(from, to),
                android.util.Base64.NO_WRAP,
            ),
        )
        yield(SyncPayload(SyncPayloadType.DATA, JSON.toJSONString(mapOf("taskKind" to "CHUNK", "chunk" to chunk))))
        onChunk(index + 1, meta.totalChunks)
    }
    yield(
        SyncPayload(
            SyncPayloadType.DATA,
            JSON.toJSONString(mapOf("taskKind" to "COMPLETE", "complete" to SyncDataTaskComplete(meta.taskId))),
        ),
    )
}

/**
 * Sends [plan] to [peerToken] (the peer's sn) and waits for its import ACK. A success marks the
 * plan's outbox event acknowledged by that peer; a final (not retryable) refusal marks the target
 * rejected. Failures are returned, not thrown.
 */
internal suspend fun OrderSyncTaskService.sendOrderPlanAndAwaitImportAck(
    database: CoreRoomDatabase,
    manager: MasterSlaveSyncManager,
    peerToken: String,
    plan: PreparedOrderSyncPlan,
    expectedShopToken: ShopDataScopeToken,
    progress: (stage: String, syncedCount: Int, totalCount: Int) -> Unit,
): OrderSyncAttemptResult {
    ShopDataScope.requireUnchanged(expectedShopToken)
    if (!manager.hasPeer(peerToken)) {
        return OrderSyncAttemptResult(false, true, "target device is offline", awaitingRecipient = true)
    }
    val meta = plan.plan.meta
    val registration = orderTaskImportAckRegistry.register(
        expectedShopToken.shopId,
        meta.taskId,
        peerToken,
        currentLocalSn(),
    )
    val startedAt = System.nanoTime()
    try {
        progress("sending", 0, meta.totalChunks)
        val sent = manager.sendPayloadSequenceToPeer(
            peerToken,
            orderTaskPayloads(plan.plan) { sentChunks, total -> progress("sending", sentChunks, total) },
            validateBeforeSend = { ShopDataScope.requireUnchanged(expectedShopToken) },
        )
        if (!sent) {
            return OrderSyncAttemptResult(false, true, "ORDER_TASK_SEND_FAILED")
        }
        progress("awaiting_ack", meta.totalChunks, meta.totalChunks)
        val ack = withTimeoutOrNull(ORDER_IMPORT_ACK_TIMEOUT_MS) { registration.awaitOrderPlanImportAck() }
            ?: return OrderSyncAttemptResult(false, true, "ORDER_IMPORT_ACK_TIMEOUT")
        check(ack.shopId == expectedShopToken.shopId) { "订单导入确认店铺不匹配 taskId=${meta.taskId}" }
        ShopDataScope.requireUnchanged(expectedShopToken)
        val result = ack.result
        val eventId = plan.outboxEventId
        if (result.success) {
            if (eventId != null) {
                SyncEventLedger.markPeerAcknowledged(expectedShopToken.shopId, database, expectedShopToken, eventId, peerToken)
            }
            progress("completed", meta.totalChunks, meta.totalChunks)
            CoreLogger.i(
                TAG,
                "order task imported orderId=${plan.orderId} peer=$peerToken bytes=${meta.totalBytes} " +
                    "costMs=${(System.nanoTime() - startedAt) / 1_000_000L}",
            )
            return OrderSyncAttemptResult(true, false)
        }
        if (!result.retryable && eventId != null) {
            SyncEventLedger.markOutgoingTargetRejected(
                database,
                expectedShopToken,
                eventId,
                expectedShopToken.shopId,
                peerToken,
                result.errorCode.ifBlank { "ORDER_IMPORT_REJECTED" },
                result.message,
            )
        }
        return OrderSyncAttemptResult(false, result.retryable, result.message.ifBlank { result.errorCode })
    } finally {
        orderTaskImportAckRegistry.unregister(registration)
    }
}

/**
 * The targets of [plan] by this device's role: the outbox event's targets not yet acknowledged or
 * rejected; without an outbox event, every business peer on the master, the serving master on a
 * replica.
 */
internal fun OrderSyncTaskService.orderPlanTargets(
    database: CoreRoomDatabase,
    manager: MasterSlaveSyncManager,
    shopToken: ShopDataScopeToken,
    plan: PreparedOrderSyncPlan,
): Set<String> {
    val localSn = currentLocalSn()
    val eventId = plan.outboxEventId
    if (eventId != null) {
        val event = SyncEventLedger.outgoing(shopToken.shopId, database, shopToken, eventId) ?: return emptySet()
        return SyncEventLedger.toStringSet(event.targetSnsJson) -
            SyncEventLedger.toStringSet(event.acknowledgedSnsJson) -
            SyncEventLedger.rejectedTargetSns(event) - localSn
    }
    return if (plan.coordinator.leaderSn == localSn) {
        manager.getBusinessPeers().mapTo(LinkedHashSet()) { it.profile.sn } - localSn
    } else {
        setOf(plan.coordinator.leaderSn)
    }
}

/**
 * Sends [plan] to every target this device's role gives it and folds the answers: complete when
 * every target imported it; retryable when any failure is; awaiting a recipient when no target is
 * reachable.
 */
internal suspend fun OrderSyncTaskService.sendOrderByDeviceRole(
    database: CoreRoomDatabase,
    manager: MasterSlaveSyncManager,
    orderId: Long,
    shopToken: ShopDataScopeToken,
    plan: PreparedOrderSyncPlan,
): OrderSyncAttemptResult {
    require(plan.orderId == orderId) { "订单同步计划与订单不一致 orderId=$orderId plan=${plan.orderId}" }
    val targets = orderPlanTargets(database, manager, shopToken, plan)
    if (targets.isEmpty()) return OrderSyncAttemptResult(true, false)
    val results = targets.map { target ->
        target to sendOrderPlanAndAwaitImportAck(database, manager, target, plan, shopToken) { stage, synced, total ->
            CoreLogger.d(TAG, "order task $stage $synced/$total orderId=$orderId peer=$target")
        }
    }
    val failures = results.filter { (_, result) -> !result.completed }
    if (failures.isEmpty()) return OrderSyncAttemptResult(true, false)
    return OrderSyncAttemptResult(
        completed = false,
        retryable = failures.any { (_, result) -> result.retryable },
        message = failures.joinToString("; ") { (target, result) -> "$target:${result.message}" },
        awaitingRecipient = failures.all { (_, result) -> result.awaitingRecipient },
    )
}

/** Puts the plan's outbox event back on the retry schedule (nothing to do for a plan without one). */
internal fun OrderSyncTaskService.schedulePreparedOrderRetry(
    database: CoreRoomDatabase,
    plan: PreparedOrderSyncPlan,
    shopToken: ShopDataScopeToken,
) {
    val eventId = plan.outboxEventId ?: return
    SyncEventLedger.scheduleOutgoingRetry(shopToken.shopId, database, shopToken, eventId)
}

/**
 * True when every target of [event] still owed the order is offline: the event then keeps waiting
 * without using the round's event budget.
 */
internal fun OrderSyncTaskService.shouldAwaitOfflineOrderRecipients(
    event: SyncOutboxEntity,
    manager: MasterSlaveSyncManager,
    config: SyncLocalDeviceConfig,
    shopToken: ShopDataScopeToken,
): Boolean {
    ShopDataScope.requireUnchanged(shopToken)
    val remaining = SyncEventLedger.toStringSet(event.targetSnsJson) -
        SyncEventLedger.toStringSet(event.acknowledgedSnsJson) -
        SyncEventLedger.rejectedTargetSns(event) - config.sn
    return remaining.isNotEmpty() && remaining.none(manager::hasPeer)
}

/**
 * Lets realtime work go first: an outbox replay waits while realtime business dispatches are in
 * flight or the user touched the screen within the quiet time (no touch yet: no wait).
 */
internal suspend fun OrderSyncTaskService.awaitOrderPublicationPagePriority() {
    val window = CoreHistorySyncPriority.window
    val realtimeDispatches = window.stack as AtomicInteger
    while (
        realtimeDispatches.get() > 0 ||
        window.lastInteractionMillis.get().let { touched ->
            touched > 0L && window.clock() - touched < ORDER_PUBLICATION_INTERACTION_QUIET_MS
        }
    ) {
        delay(100L)
    }
}

/**
 * Replays an order mutation command held in the order task outbox: its stored payload goes again,
 * unchanged, to each target still owed it; an acknowledged target is recorded, a retryable failure
 * puts the event back on the retry schedule.
 */
internal suspend fun OrderSyncTaskService.recoverOrderMutationOutboxEvent(
    database: CoreRoomDatabase,
    manager: MasterSlaveSyncManager,
    event: SyncOutboxEntity,
    config: SyncLocalDeviceConfig,
    shopToken: ShopDataScopeToken,
    maintenanceStep: () -> Unit,
) {
    maintenanceStep()
    require(event.shopId == shopToken.shopId && event.sourceSn == config.sn) {
        "订单命令 Outbox 不属于本机当前店铺 event=${event.eventId}"
    }
    val fence = manager.currentRoleCoordinatorToken()
    if (fence == null) {
        SyncEventLedger.scheduleOutgoingRetry(shopToken.shopId, database, shopToken, event.eventId)
        return
    }
    val plan = PreparedOrderSyncPlan(
        event.aggregateId.toLongOrNull() ?: 0L,
        SyncDataTaskCodec.buildStablePlan(
            "order_mutation_${event.aggregateId}.json",
            event.payloadJson,
            ORDER_MUTATION_TASK_TYPE,
        ),
        fence,
        event.eventId,
        event.payloadJson,
    )
    val result = sendOrderByDeviceRole(database, manager, plan.orderId, shopToken, plan)
    maintenanceStep()
    if (!result.completed) {
        if (result.retryable) {
            schedulePreparedOrderRetry(database, plan, shopToken)
        }
        CoreLogger.w(
            TAG,
            "order mutation outbox remains incomplete eventId=${event.eventId} retryable=${result.retryable} reason=${result.message}",
        )
    }
}
