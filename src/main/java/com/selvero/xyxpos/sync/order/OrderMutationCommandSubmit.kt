package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderMutationCommitResult
import com.selvero.xyxpos.core.data.order.OrderMutationRequest
import com.selvero.xyxpos.core.data.order.OrderMutationSubmitResult
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.MasterDataVersionStore
import com.selvero.xyxpos.core.data.sync.SyncEventLedger
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.task.SyncDataTaskCodec
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/*
 * The replica's side of an order mutation command, while its order authority is the serving
 * master over the LAN (REMOTE_AUTHORITY): the command goes into an order_mutation_v1 envelope
 * signed with the master's fence, is kept in the order task outbox for the master (the outbox
 * recovery sends it again when it is not answered; the master's receipt answers a repeat), is sent
 * as a chunked task, and the master's task RESULT, which carries its commit result, answers it.
 */

/**
 * The check a submitted command repeats (OrderSyncTaskServiceSubmitOrderMutationValidate6):
 * cancellation, the caller's own check, the sync runtime it was submitted under, the shop scope.
 */
internal fun OrderSyncTaskService.`submitOrderMutationCommand$validate`(
    execution: CoroutineContext,
    validateExecution: () -> Unit,
    origin: () -> Unit,
    expectedShopToken: ShopDataScopeToken,
) {
    execution.ensureActive()
    validateExecution()
    origin()
    ShopDataScope.requireUnchanged(expectedShopToken)
}

/** Submits [request] to the serving master this device talks to and returns the master's answer. */
internal suspend fun OrderSyncTaskService.submitOrderMutationCommand(
    database: CoreRoomDatabase,
    request: OrderMutationRequest,
    expectedShopToken: ShopDataScopeToken,
    validateExecution: () -> Unit,
): OrderMutationSubmitResult {
    val manager = syncManager
        ?: return OrderMutationSubmitResult.Rejected(null, "ORDER_MUTATION_AUTHORITY_UNAVAILABLE")
    val origin = requireControlRequestContext(manager, expectedShopToken)
    val validate = OrderSyncTaskServiceSubmitOrderMutationValidate6(
        currentCoroutineContext(), validateExecution, origin::requireCurrent, expectedShopToken,
    )
    // The caller's context is captured before the switch to IO, so the checks see the caller's.
    return withContext(Dispatchers.IO) {
        sendOrderMutationPlanAndAwaitCommit(database, manager, currentLocalSn(), request, expectedShopToken, validate)
    }
}

/**
 * The command of [request] from [localSn], frozen (no fence) and signed with [fence]; the plan
 * carries the signed envelope. A payment commit keeps the command id of its payment fact.
 */
internal fun prepareOrderMutationPlan(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    localSn: String,
    request: OrderMutationRequest,
    fence: SyncLeaderFenceToken,
): OrderSyncTaskService.PreparedOrderMutationPlan {
    val frozen = OrderMutationEnvelope(
        protocolVersion = if (request.type.carriesNewItems) 2 else 1,
        masterDataVersion = MasterDataVersionStore.requestVersion(database, token),
        commandId = request.paymentCommitInput?.commandId ?: UUID.randomUUID().toString(),
        requestFingerprint = OrderMutationCodec.fingerprint(request),
        shopId = token.shopId,
        sourceSn = localSn,
        expectedLeaderSn = "",
        expectedLeaderEpoch = 0L,
        expectedLeaderLeaseId = "",
        request = request,
        legacyRequestJson = null,
    )
    val signed = frozen.copy(
        expectedLeaderSn = fence.leaderSn,
        expectedLeaderEpoch = fence.epoch,
        expectedLeaderLeaseId = fence.leaseId,
    )
    val plan = SyncDataTaskCodec.buildStablePlan(
        "order_mutation_${request.orderId}.json",
        OrderMutationCodec.encode(signed),
        ORDER_MUTATION_TASK_TYPE,
    )
    return OrderSyncTaskService.PreparedOrderMutationPlan(frozen, signed, plan)
}

/**
 * Sends [request] as a command to the serving master of [manager] and waits for its RESULT: the
 * master's commit comes back Committed, its refusal Rejected with its code. A command the master
 * did not answer (offline, timed out, a retryable refusal) comes back Rejected with that reason
 * and stays in the outbox for the recovery to send again.
 */
internal suspend fun OrderSyncTaskService.sendOrderMutationPlanAndAwaitCommit(
    database: CoreRoomDatabase,
    manager: MasterSlaveSyncManager,
    localSn: String,
    request: OrderMutationRequest,
    token: ShopDataScopeToken,
    validate: () -> Unit,
): OrderMutationSubmitResult {
    validate()
    val fence = manager.currentRoleCoordinatorToken()
        ?.takeIf { it.shopId == token.shopId && it.leaderSn != localSn }
        ?: return OrderMutationSubmitResult.Rejected(null, "ORDER_MUTATION_AUTHORITY_UNAVAILABLE")
    val master = fence.leaderSn
    val prepared = withContext(Dispatchers.IO) {
        prepareOrderMutationPlan(database, token, localSn, request, fence).also { prepared ->
            val signed = prepared.signedEnvelope
            SyncEventLedger.enqueueOutgoing(
                database, signed.commandId, token.shopId, localSn, ORDER_SYNC_TASK_OUTBOX,
                request.orderId.toString(), OrderMutationCodec.encode(signed), listOf(master), false, token, validate,
            )
        }
    }
    val commandId = prepared.signedEnvelope.commandId
    val meta = prepared.plan.meta
    val registration = orderTaskImportAckRegistry.register(token.shopId, meta.taskId, master, localSn)
    val sent: Boolean
    val ack = try {
        sent = manager.sendPayloadSequenceToPeer(master, orderTaskPayloads(prepared.plan) { _, _ -> }, validateBeforeSend = validate)
        if (sent) withTimeoutOrNull(ORDER_IMPORT_ACK_TIMEOUT_MS) { registration.awaitOrderPlanImportAck() } else null
    } finally {
        orderTaskImportAckRegistry.unregister(registration)
    }
    validate()
    val result = ack?.result?.takeIf { ack.shopId == token.shopId }
    if (result == null || (!result.success && result.retryable)) {
        withContext(Dispatchers.IO) { SyncEventLedger.scheduleOutgoingRetry(token.shopId, database, token, commandId) }
        val reason = result?.errorCode?.ifBlank { null }
            ?: if (sent) "ORDER_IMPORT_ACK_TIMEOUT" else "ORDER_TASK_SEND_FAILED"
        CoreLogger.w("OrderSyncTaskService", "订单命令未获主机答复 commandId=$commandId master=$master reason=$reason")
        return OrderMutationSubmitResult.Rejected(commandId, reason)
    }
    if (!result.success) {
        val code = result.errorCode.ifBlank { "ORDER_MUTATION_REJECTED" }
        withContext(Dispatchers.IO) {
            SyncEventLedger.markOutgoingTargetRejected(database, token, commandId, token.shopId, master, code, result.message)
        }
        return OrderMutationSubmitResult.Rejected(commandId, code)
    }
    check(result.commandId == commandId) { "订单命令答复与命令不一致 commandId=$commandId result=${result.commandId}" }
    withContext(Dispatchers.IO) { SyncEventLedger.markPeerAcknowledged(token.shopId, database, token, commandId, master) }
    return OrderMutationSubmitResult.Committed(
        OrderMutationCommitResult(
            commandId = commandId,
            orderId = requireNotNull(result.orderId),
            orderRevision = requireNotNull(result.orderRevision),
            detailId = result.detailId,
            paymentId = result.paymentId,
            pendingApproval = result.pendingApproval,
            affectedOrderIds = result.affectedOrderIds,
        ),
    )
}
