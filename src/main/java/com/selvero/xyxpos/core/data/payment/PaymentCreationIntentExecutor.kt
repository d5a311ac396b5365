package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.network.CoreApiBusinessException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** The order locks the coordinator's executors share: one mutex per shop and order. */
internal class PaymentCreationIntentExecutionState {
    private val orderLocks = ConcurrentHashMap<Pair<Long, Long>, Mutex>()

    suspend fun <T> withOrderLock(shopId: Long, orderId: Long, block: suspend () -> T): T =
        orderLocks.getOrPut(shopId to orderId) { Mutex() }.withLock { block() }
}

/**
 * Runs payment creation attempts through their intent ledger: PREPARED, the risk hold reserved,
 * REQUESTING while the remote call runs, REMOTE_BOUND once the backend payment exists, then a
 * terminal state whose risk hold is cleared.
 */
internal class PaymentCreationIntentExecutor(
    internal val persistence: RoomPaymentCreationIntentPersistence,
    private val database: () -> CoreRoomDatabase,
    private val upsertRiskHold: suspend (PaymentCreationRiskHold) -> Boolean,
    private val clearRiskHold: suspend (Long, Long, PaymentCreationRiskHoldClearance) -> Boolean,
    private val state: PaymentCreationIntentExecutionState,
) {
    /** Runs [block] under the order's lock, blocking the calling thread while it waits. */
    fun <T> withOrderLock(shopId: Long, orderId: Long, block: () -> T): T =
        runBlocking { state.withOrderLock(shopId, orderId) { block() } }

    /** True while the order has an attempt that has not ended (its pending index holds it). */
    fun hasActiveIntent(shopId: Long, orderId: Long): Boolean =
        persistence.loadPending(shopId, orderId).isNotEmpty()

    /**
     * Creates the payment of [operation] once: an attempt of the same operation already bound to
     * a remote payment answers that payment; any other unfinished attempt of the order refuses
     * with a conflict. A new attempt reserves the risk hold before the remote call; a business
     * rejection cancels it and clears the hold, any other failure leaves it REQUESTING with the
     * hold in place, since the backend may have created the payment.
     */
    suspend fun execute(
        operation: PaymentCreationOperation,
        runRemoteCreate: suspend CoroutineScope.() -> RemotePaymentResult,
    ): RemotePaymentResult = state.withOrderLock(operation.shopId, operation.orderId) {
        database()
        val pending = persistence.loadPending(operation.shopId, operation.orderId)
        pending.firstOrNull {
            it.operation == operation && it.status == PaymentCreationIntentState.REMOTE_BOUND && it.remotePayment != null
        }?.let { return@withOrderLock requireNotNull(it.remotePayment) }
        if (pending.any { it.status == PaymentCreationIntentState.PREPARED || it.status == PaymentCreationIntentState.REQUESTING }) {
            throw PaymentCreationIntentConflictException()
        }
        val attemptId = UUID.randomUUID().toString()
        val prepared = PaymentCreationAttemptRecord(
            operation = operation,
            intent = PaymentCreationIntent(
                attemptId = attemptId,
                shopId = operation.shopId,
                orderId = operation.orderId,
                orderRevision = operation.orderRevision,
                amount = operation.amount,
                state = PaymentCreationIntentState.PREPARED,
                remotePaymentId = null,
            ),
            remotePayment = null,
            riskHoldStatus = PaymentCreationRiskHoldStatus.NOT_ACQUIRED,
            riskHoldClearance = null,
            isDeleted = false,
            deletedAt = 0L,
        )
        persistence.updateAll(listOf(prepared))
        val reserved = upsertRiskHold(riskHold(prepared, PaymentCreationRiskHoldPhase.CREATION_RESERVED, null))
        if (!reserved) {
            persistence.updateAll(listOf(prepared.copy(intent = prepared.intent.copy(state = PaymentCreationIntentState.CANCELED))))
            throw PaymentCreationNotStartedException("支付风险锁未取得 attemptId=$attemptId", null)
        }
        val requesting = prepared.copy(
            intent = prepared.intent.copy(state = PaymentCreationIntentState.REQUESTING),
            riskHoldStatus = PaymentCreationRiskHoldStatus.ACTIVE,
        )
        persistence.updateAll(listOf(requesting))
        val result = try {
            coroutineScope { runRemoteCreate() }
        } catch (error: CancellationException) {
            throw error
        } catch (error: CoreApiBusinessException) {
            // The backend refused the request, so no payment exists for this attempt.
            val clearance = PaymentCreationRiskHoldClearance(
                clientRequestId = attemptId,
                reason = PaymentCreationRiskHoldClearReason.REMOTE_REQUEST_REJECTED,
                evidenceReference = "code=${error.businessCode} message=${error.message}".trim(),
            )
            val canceled = requesting.copy(intent = requesting.intent.copy(state = PaymentCreationIntentState.CANCELED))
            val released = clearRiskHold(operation.shopId, operation.orderId, clearance)
            persistence.updateAll(
                listOf(
                    if (released) {
                        canceled.copy(riskHoldStatus = PaymentCreationRiskHoldStatus.RELEASED, riskHoldClearance = clearance)
                    } else {
                        canceled
                    },
                ),
            )
            throw error
        }
        val paymentId = requireNotNull(result.id?.takeIf { it > 0L }) { "远端支付缺少有效 ID" }
        persistence.updateAll(listOf(bind(requesting, result, paymentId)))
        result
    }

    /**
     * Binds a payment the backend confirmed to the attempt [attemptId] of [operation] when the
     * local ledger missed it; true once the attempt is bound to that payment (already or now).
     */
    suspend fun repairConfirmedRemoteBinding(
        operation: PaymentCreationOperation,
        attemptId: String,
        remotePayment: RemotePaymentResult,
    ): Boolean = state.withOrderLock(operation.shopId, operation.orderId) {
        val paymentId = remotePayment.id?.takeIf { it > 0L } ?: return@withOrderLock false
        persistence.loadByRemotePayment(operation.shopId, paymentId)?.let { bound ->
            if (bound.intent.attemptId != attemptId) throw PaymentCreationIntentConflictException()
            return@withOrderLock true
        }
        val record = persistence.loadPending(operation.shopId, operation.orderId)
            .firstOrNull { it.intent.attemptId == attemptId }
            ?: return@withOrderLock false
        if (record.operation != operation) throw PaymentCreationIntentConflictException()
        when (record.status) {
            PaymentCreationIntentState.PREPARED, PaymentCreationIntentState.REQUESTING -> {
                persistence.updateAll(listOf(bind(record, remotePayment, paymentId)))
                true
            }
            PaymentCreationIntentState.REMOTE_BOUND ->
                if (record.intent.remotePaymentId == paymentId) true else throw PaymentCreationIntentConflictException()
            else -> false
        }
    }

    /** Moves the attempt's risk hold to REMOTE_BOUND; true when published or nothing is left to publish. */
    suspend fun publishRemoteBoundRiskHold(shopId: Long, orderId: Long, paymentId: Long): Boolean {
        val record = persistence.loadByRemotePayment(shopId, paymentId) ?: return false
        require(record.intent.orderId == orderId) { "支付风险锁订单不匹配" }
        if (record.status != PaymentCreationIntentState.REMOTE_BOUND) return record.status in RoomPaymentCreationIntentPersistence.TERMINAL_STATES
        return upsertRiskHold(riskHold(record, PaymentCreationRiskHoldPhase.REMOTE_BOUND, paymentId))
    }

    /**
     * Ends the attempt bound to [paymentId] in [targetState] and clears its risk hold with
     * [clearReason]; an attempt already ended answers whether it ended so. False when no attempt
     * is bound to the payment.
     */
    suspend fun markTerminal(
        shopId: Long,
        paymentId: Long,
        targetState: PaymentCreationIntentState,
        clearReason: PaymentCreationRiskHoldClearReason,
    ): Boolean {
        require(targetState in RoomPaymentCreationIntentPersistence.TERMINAL_STATES) { "支付创建意图目标不是终态" }
        val found = persistence.loadByRemotePayment(shopId, paymentId) ?: return false
        return state.withOrderLock(shopId, found.intent.orderId) {
            val record = requireNotNull(persistence.loadByRemotePayment(shopId, paymentId))
            if (record.status in RoomPaymentCreationIntentPersistence.TERMINAL_STATES) {
                return@withOrderLock record.status == targetState
            }
            val ended = record.copy(intent = record.intent.copy(state = targetState))
            val clearance = PaymentCreationRiskHoldClearance(
                clientRequestId = record.intent.attemptId,
                reason = clearReason,
                remotePaymentId = paymentId,
            )
            val released = clearRiskHold(shopId, record.intent.orderId, clearance)
            persistence.updateAll(
                listOf(
                    if (released) {
                        ended.copy(riskHoldStatus = PaymentCreationRiskHoldStatus.RELEASED, riskHoldClearance = clearance)
                    } else {
                        ended
                    },
                ),
            )
            true
        }
    }

    /** The request identity the payment [paymentId] of [orderId] was created under. */
    fun resolveCommitContext(shopId: Long, paymentId: Long, orderId: Long): PaymentCreationCommitContext {
        val record = requireNotNull(persistence.loadByRemotePayment(shopId, paymentId)) { "支付提交缺少创建绑定 paymentId=$paymentId" }
        require(record.intent.orderId == orderId) { "支付提交创建绑定订单不匹配" }
        return PaymentCreationCommitContext(
            clientRequestId = record.intent.attemptId,
            requestFingerprint = record.operation.requestFingerprint,
            source = record.operation.source,
            channelSnapshot = record.operation.channelSnapshot,
        )
    }

    private fun bind(record: PaymentCreationAttemptRecord, remotePayment: RemotePaymentResult, paymentId: Long) =
        record.copy(
            intent = record.intent.copy(state = PaymentCreationIntentState.REMOTE_BOUND, remotePaymentId = paymentId),
            remotePayment = remotePayment,
        )

    private fun riskHold(record: PaymentCreationAttemptRecord, phase: PaymentCreationRiskHoldPhase, paymentId: Long?) =
        PaymentCreationRiskHold(
            shopId = record.intent.shopId,
            orderId = record.intent.orderId,
            clientRequestId = record.intent.attemptId,
            orderRevision = record.intent.orderRevision,
            amount = record.intent.amount,
            source = record.operation.source,
            purpose = record.operation.purpose,
            requestFingerprint = record.operation.requestFingerprint,
            phase = phase,
            remotePaymentId = paymentId,
        )
}
