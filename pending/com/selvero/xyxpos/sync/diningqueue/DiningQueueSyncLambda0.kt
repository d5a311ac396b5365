/*
 * A callable class with six untyped slots that runs one of five bodies, chosen by classId. Which
 * body runs depends on which of its five constructors built the object. Each constructor puts its
 * arguments into captured0 to captured5, and invoke casts them back, so a constructor and its
 * branch must agree on the slot layout. Branch 0 records a dining queue session key and applies
 * one change for each ticket state key. Branch 1 runs an inventory step in a database transaction,
 * branch 2 moves a payment creation intent to a target state, branch 3 confirms an access token,
 * and the last branch decides and stores a risk hold clear.
 */
package com.selvero.xyxpos.sync.diningqueue

import androidx.startup.StartupException
import com.selvero.xyxpos.core.data.db.CoreKeyValueDao
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepositoryLambda63
import com.selvero.xyxpos.core.data.payment.PaymentCreationAttemptRecord
import com.selvero.xyxpos.core.data.payment.PaymentCreationIntentDecisionType
import com.selvero.xyxpos.core.data.payment.PaymentCreationIntentExecutor
import com.selvero.xyxpos.core.data.payment.PaymentCreationIntentState
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHoldClearReason
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHoldClearance
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHoldPhase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.diningqueue.DiningQueueRepository
import com.selvero.xyxpos.core.network.CoreAccessTokenStore
import com.selvero.xyxpos.ordersystem.activation.ActivationResponse
import com.selvero.xyxpos.ordersystem.device.DeviceShopBindingRefreshResult
import com.selvero.xyxpos.setting.SettingActivityLambda13
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.payment.OrderPaymentRiskHoldClearDecision
import com.selvero.xyxpos.sync.payment.OrderPaymentRiskHoldClearReceipt
import com.selvero.xyxpos.sync.payment.OrderPaymentSessionLeaseRegistry
import com.selvero.xyxpos.sync.payment.OrderPaymentSessionReleaseQueue
import com.selvero.xyxpos.core.data.payment.Toaster
import kotlin.jvm.internal.Ref
import okhttp3.MultipartBody
import okio._Util

class DiningQueueSyncLambda0 : () -> Any? {
    /**
     * Selects the branch of invoke; the constructors set 0 to 4, and 4, like any value outside 0
     * to 3, falls to the final branch.
     */
    @JvmField
    val classId: Int
    /**
     * Slots shared by all branches whose meaning depends on classId; if a constructor and its
     * branch disagree on the layout, invoke fails with a ClassCastException.
     */
    @JvmField
    val captured0: Any?
    @JvmField
    val captured1: Any?
    @JvmField
    val captured2: Long
    /**
     * captured2 and captured5 are the two Long slots, holding ids, generations or versions, while
     * captured3 and captured4 hold objects.
     */
    @JvmField
    val captured3: Any?
    @JvmField
    val captured4: Any?
    @JvmField
    val captured5: Long

    /**
     * Builds the final branch; orderId and paymentSessionId go into the Long slots and later form
     * the lease key.
     */
    constructor(
        orderId: Long,
        paymentSessionId: Long,
        builder: MultipartBody.Builder,
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        clearance: PaymentCreationRiskHoldClearance,
    ) {
        classId = 4
        captured2 = orderId
        captured5 = paymentSessionId
        captured0 = builder
        captured1 = database
        captured3 = token
        captured4 = clearance
    }

    /**
     * Builds branch 0; the list is held by reference, so the key that invoke appends is visible to
     * whoever passed it in.
     */
    constructor(
        legacySessionRows: ArrayList<String>,
        localSessionKey: String,
        boundBranchId: Long,
        dao: CoreKeyValueDao,
        leaderToken: SyncLeaderFenceToken,
        sessionVersion: Long,
    ) {
        classId = 0
        captured0 = legacySessionRows
        captured1 = localSessionKey
        captured2 = boundBranchId
        captured3 = dao
        captured4 = leaderToken
        captured5 = sessionVersion
    }

    /**
     * Returns Unit for branches 0 and 1, the updated attempt record or null for branch 2, the
     * token confirmation result for branch 3, and an OrderPaymentRiskHoldClearDecision for the
     * final branch.
     */
    override fun invoke(): Any? {
        when (classId) {
            0 -> {
                val legacySessionRows = captured0 as ArrayList<String>
                val localSessionKey = captured1 as String
                val boundBranchId = captured2
                val dao = captured3 as CoreKeyValueDao
                val leaderToken = captured4 as SyncLeaderFenceToken
                val sessionVersion = captured5
                // The key is appended before any ticket key is processed, so it stays recorded
                // even if applying a change throws partway.
                legacySessionRows.add(localSessionKey)
                // One change is applied per ticket state key of this branch and session, each
                // under the same leader token and session version.
                DiningQueueRepository.ticketStateKeys(boundBranchId, localSessionKey).forEach { key ->
                    DiningQueueSync.applyChangeApply(boundBranchId, dao, leaderToken, sessionVersion, key, DiningQueueSyncLambda4(0))
                }
                return Unit
            }
            1 -> {
                val repository = captured0 as LocalTableOrderRepository
                val shopDataScopeToken = captured1 as ShopDataScopeToken
                val authorityGeneration = captured2
                val authority = captured3 as GoodsInventoryWriteAuthority
                val runAtomically = captured4 as Ref.BooleanRef
                val settledGoodsIds = captured5
                // The whole inventory step runs inside one database transaction, so its writes
                // commit or roll back together.
                repository.database.runInTransaction(
                    LocalTableOrderRepositoryLambda63(repository, authorityGeneration, settledGoodsIds, shopDataScopeToken, authority, runAtomically)
                )
                return Unit
            }
            2 -> {
                val executor = captured0 as PaymentCreationIntentExecutor
                val riskHoldReason = captured3 as PaymentCreationRiskHoldClearReason
                val evidenceReference = captured1 as String?
                val targetState = captured4 as PaymentCreationIntentState
                // The Long slots are read back as the remote payment id and the order id that
                // locate the stored attempt record.
                val remotePaymentId = captured5.toLong()
                val orderId = captured2.toLong()
                var latestRecord: PaymentCreationAttemptRecord? = null
                val persistence = executor.persistence
                // With no matching record nothing is written and the branch returns null.
                val currentRecord = persistence.loadByRemotePayment(orderId, remotePaymentId)
                if (currentRecord != null) {
                    val currentIntent = currentRecord.intent
                    val clearance = PaymentCreationRiskHoldClearance(
                        clientRequestId = currentIntent.attemptId,
                        reason = riskHoldReason,
                        remotePaymentId = remotePaymentId,
                        evidenceReference = evidenceReference,
                    )
                    // The intent is copied with the target state and its second field cleared, and
                    // Toaster.transition judges the move; a CONFLICT writes nothing and leaves the
                    // result null.
                    val decision = Toaster.transition(currentIntent, currentIntent.copy(targetState, null))
                    if (decision.type != PaymentCreationIntentDecisionType.CONFLICT) {
                        // The next record takes the decided intent, clears two fields, attaches
                        // the new clearance and resets the last field to 0.
                        val nextRecord = currentRecord.copy(decision.intent, null, null, clearance, 0L)
                        latestRecord = nextRecord
                        // The record is written when the transition applied or the stored
                        // clearance differs, so repeating an identical clear skips the update but
                        // still returns the record.
                        if (decision.type == PaymentCreationIntentDecisionType.APPLIED || currentRecord.riskHoldClearance != clearance) {
                            persistence.updateAll(listOf(nextRecord))
                        }
                    }
                }
                return latestRecord
            }
            3 -> {
                val response = captured0 as ActivationResponse
                val accessToken = captured1 as String
                val tokenGeneration = captured2
                val bindingKey = captured3 as String
                val refreshResult = captured4 as DeviceShopBindingRefreshResult
                val bindingGeneration = captured5
                // The binding refresh is passed through withUnchangedBindingGeneration with the
                // captured generation, then the token is confirmed against the captured token
                // generation with the response's expiry.
                ShopDataScope.withUnchangedBindingGeneration(bindingGeneration, SettingActivityLambda13(bindingKey, 2, refreshResult))
                CoreAccessTokenStore.accessTokenState
                return CoreAccessTokenStore.confirmOAuthAccessToken(
                    tokenGeneration,
                    response.expiresInSeconds,
                    accessToken,
                )
            }
            else -> {
                val builder = captured0 as MultipartBody.Builder
                val connection = captured1 as CoreRoomDatabase
                val token = captured3 as ShopDataScopeToken
                val clearance = captured4 as PaymentCreationRiskHoldClearance
                val paymentSessionId = captured5
                val orderId = captured2
                // State is looked up by the pair of order id and session id; if none is stored,
                // the decision is rejected and carries no state.
                val key = OrderPaymentSessionLeaseRegistry.LeaseKey(orderId, paymentSessionId)
                val state = builder.loadState(connection, token, key)
                    ?: return OrderPaymentRiskHoldClearDecision(false, null, false)
                val riskHold = state.riskHold
                // With no hold left, the clear counts as accepted only when the last receipt
                // matches this clearance, so a retried clear reports success without writing
                // again.
                if (riskHold == null) {
                    val lastRiskHoldClearReceipt = state.lastRiskHoldClearReceipt
                    val accepted = lastRiskHoldClearReceipt != null && lastRiskHoldClearReceipt.matches(clearance, null, null, true)
                    return OrderPaymentRiskHoldClearDecision(accepted, state, false)
                } else {
                    val phase = riskHold.phase
                    val remotePaymentId = riskHold.remotePaymentId
                    val clientRequestId = riskHold.clientRequestId
                    val clearanceClientRequestId = clearance.clientRequestId
                    val evidenceReference = clearance.evidenceReference
                    val clearanceRemotePaymentId = clearance.remotePaymentId
                    // A clearance for another client request id is rejected before its reason is
                    // even checked.
                    if (clientRequestId != clearanceClientRequestId) {
                        return OrderPaymentRiskHoldClearDecision(false, state, false)
                    } else {
                        // Each clear reason is only accepted in the hold phase and with the evidence it requires.
                        val accepted = when (clearance.reason.ordinal) {
                            // Ordinals 0 and 4 need a hold still in CREATION_RESERVED, with no
                            // remote payment bound and non-blank evidence.
                            0, 4 -> phase === PaymentCreationRiskHoldPhase.CREATION_RESERVED && remotePaymentId == null && evidenceReference != null && evidenceReference.isNotBlank()
                            // Ordinal 1 works in any phase but needs a remote payment id on the
                            // clearance that equals the hold's, or a hold not yet bound to one.
                            1 -> clearanceRemotePaymentId != null && (remotePaymentId == null || remotePaymentId == clearanceRemotePaymentId)
                            // Example: a hold REMOTE_BOUND to payment 77 accepts ordinal 2 only if
                            // the clearance also names 77, and ordinal 3 additionally needs
                            // non-blank evidence.
                            2 -> phase === PaymentCreationRiskHoldPhase.REMOTE_BOUND && remotePaymentId == clearanceRemotePaymentId
                            3 -> phase === PaymentCreationRiskHoldPhase.REMOTE_BOUND && remotePaymentId == clearanceRemotePaymentId && evidenceReference != null && evidenceReference.isNotBlank()
                            else -> throw StartupException(false)
                        }
                        if (!accepted) {
                            return OrderPaymentRiskHoldClearDecision(false, state, false)
                        } else {
                            // The Function0 held in builder.type supplies the time stamped on both
                            // the new state and its receipt.
                            val effectiveTime = ((builder.type as Function0<*>).invoke() as Number).toLong()
                            // The new state takes the next version after the loaded one, nulls the
                            // two fields after the time, and stores a receipt built from the
                            // clearance.
                            val next = _Util.nextPaymentSessionStateVersion(state.version)
                            val nextState = state.copy(
                                next,
                                effectiveTime,
                                null,
                                null,
                                OrderPaymentRiskHoldClearReceipt(
                                    clearance.clientRequestId,
                                    clearance.reason,
                                    clearance.remotePaymentId,
                                    clearance.evidenceReference,
                                    null,
                                    null,
                                    true,
                                    effectiveTime,
                                ),
                            )
                            // persistIfNewer decides whether this write wins; on a loss the
                            // decision carries the freshly reloaded state, or the old one if it is
                            // gone.
                            val persistIfNewer = (builder.boundary as OrderPaymentSessionReleaseQueue).persistIfNewer(connection, token, nextState)
                            return OrderPaymentRiskHoldClearDecision(
                                persistIfNewer,
                                if (persistIfNewer) nextState else builder.loadState(connection, token, key) ?: state,
                                persistIfNewer,
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds branch 1; the BooleanRef is handed on by reference, so anything the transactional
     * step sets on it is seen by the creator.
     */
    constructor(
        repository: LocalTableOrderRepository,
        authorityGeneration: Long,
        settledGoodsIds: Long,
        shopDataScopeToken: ShopDataScopeToken,
        authority: GoodsInventoryWriteAuthority,
        runAtomically: Ref.BooleanRef,
    ) {
        classId = 1
        captured0 = repository
        captured2 = authorityGeneration
        captured5 = settledGoodsIds
        captured1 = shopDataScopeToken
        captured3 = authority
        captured4 = runAtomically
    }

    /**
     * Builds branch 2; the two ids go into the Long slots, and the evidence reference, which may
     * be null, goes into an object slot.
     */
    constructor(
        executor: PaymentCreationIntentExecutor,
        orderId: Long,
        remotePaymentId: Long,
        riskHoldReason: PaymentCreationRiskHoldClearReason,
        evidenceReference: String?,
        targetState: PaymentCreationIntentState,
    ) {
        classId = 2
        captured0 = executor
        captured2 = orderId
        captured5 = remotePaymentId
        captured3 = riskHoldReason
        captured1 = evidenceReference
        captured4 = targetState
    }

    /**
     * Builds branch 3; the access token goes into captured1 and the response into captured0, the
     * reverse of the parameter order.
     */
    constructor(
        accessToken: String,
        response: ActivationResponse,
        tokenGeneration: Long,
        bindingGeneration: Long,
        bindingKey: String,
        refreshResult: DeviceShopBindingRefreshResult,
    ) {
        classId = 3
        captured1 = accessToken
        captured0 = response
        captured2 = tokenGeneration
        captured5 = bindingGeneration
        captured3 = bindingKey
        captured4 = refreshResult
    }
}
