/*
 * Stores arguments for one of four operations and runs the chosen one when invoked. Kind 0 passes
 * goods data to a database transaction. Kind 1 swaps a local payment session snapshot only if it
 * is unchanged. Kind 2 claims a payment session lease, and the last branch, reached by kind 3,
 * clears a payment creation risk hold. Each public constructor fixes the kind and spreads its
 * arguments over the shared generic fields, which invoke casts back, so a constructor and its
 * branch must change together. Kinds 2 and 3 read the lease state for the shop and order key and
 * write a next state through persistIfNewer; when that write is refused, they report the stored
 * state instead.
 */
package com.selvero.xyxpos.core.data.goods

import androidx.startup.StartupException
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.payment.OrderPaymentLocalSessionRegistry.SessionKey
import com.selvero.xyxpos.core.data.payment.OrderPaymentLocalSessionSnapshot
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionRequest
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHoldClearance
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHoldPhase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.payment.OrderPaymentRiskHoldClearDecision
import com.selvero.xyxpos.sync.payment.OrderPaymentRiskHoldClearReceipt
import com.selvero.xyxpos.sync.payment.OrderPaymentSessionClaimDecision
import com.selvero.xyxpos.sync.payment.OrderPaymentSessionLease
import com.selvero.xyxpos.sync.payment.OrderPaymentSessionLeaseRegistry.LeaseKey
import com.selvero.xyxpos.sync.payment.OrderPaymentSessionLeaseState
import com.selvero.xyxpos.sync.payment.OrderPaymentSessionReleaseQueue
import kotlin.jvm.internal.Ref
import okhttp3.MultipartBody
import okio._Util

/**
 * kind picks the branch in invoke. For kinds 1 to 3, firstId and secondId hold the shop and order
 * ids. The four Any? captures hold kind-specific objects that invoke casts back without checks, so
 * a misplaced slot fails with ClassCastException at invoke time.
 */
class GoodsInfoManagerExternalSyntheticLambda56 private constructor(
    @JvmField val kind: Int,
    @JvmField val database: CoreRoomDatabase,
    @JvmField val token: ShopDataScopeToken,
    @JvmField val firstCapture: Any?,
    @JvmField val secondCapture: Any?,
    @JvmField val firstId: Long,
    @JvmField val thirdCapture: Any?,
    @JvmField val secondId: Long,
    @JvmField val fourthCapture: Any?
) : () -> Any {

    constructor(
        firstId: Long,
        secondId: Long,
        database: CoreRoomDatabase,
        entity: GoodsInfoEntity,
        presence: GoodsInfoManager.SingleGoodsRelationPresence,
        payload: ParsedSingleGoodsPayload,
        token: ShopDataScopeToken,
        intRef: Ref.IntRef
    ) : this(0, database, token, intRef, payload, firstId, entity, secondId, presence)

    /**
     * Kind 2 stores sessionId and holderSn in the first two captures, which invoke reads back as
     * messageId and clientId; kind 3 below uses the same slots in the opposite order.
     */
    constructor(
        shopId: Long,
        orderId: Long,
        sessionId: String,
        holderSn: String,
        builder: MultipartBody.Builder,
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        request: OrderPaymentSessionRequest?
    ) : this(2, database, token, sessionId, holderSn, shopId, builder, orderId, request)

    constructor(
        holderSn: String,
        sessionId: String,
        shopId: Long,
        orderId: Long,
        builder: MultipartBody.Builder,
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        clearance: PaymentCreationRiskHoldClearance
    ) : this(3, database, token, holderSn, sessionId, shopId, builder, orderId, clearance)

    constructor(
        builder: MultipartBody.Builder,
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        sessionKey: SessionKey,
        expectedSnapshot: OrderPaymentLocalSessionSnapshot,
        shopId: Long,
        orderId: Long,
        newSnapshot: OrderPaymentLocalSessionSnapshot
    ) : this(1, database, token, builder, sessionKey, shopId, expectedSnapshot, orderId, newSnapshot)

    /**
     * Returns Unit for kind 0, a Boolean for kind 1, an OrderPaymentSessionClaimDecision for kind
     * 2 and an OrderPaymentRiskHoldClearDecision otherwise.
     */
    override fun invoke(): Any {
        when (this.kind) {
            0 -> {
                val intRef = this.firstCapture as Ref.IntRef
                val payload = this.secondCapture as ParsedSingleGoodsPayload
                val entity = this.thirdCapture as GoodsInfoEntity
                val oldRelations = this.fourthCapture as GoodsInfoManager.SingleGoodsRelationPresence
                // The captured values go, reordered, to the object run by
                // database.runInTransaction; its result is dropped.
                database.runInTransaction(GoodsInfoManagerExternalSyntheticLambda73(this.firstId, this.secondId, this.database, entity, oldRelations, payload, token, intRef))
                return Unit
            }
            // If the stored snapshot differs from expectedSnapshot, including when none is stored,
            // && returns false without calling compareAndSet.
            1 -> {
                val builder = this.firstCapture as MultipartBody.Builder
                val sessionKey = this.secondCapture as SessionKey
                val expectedSnapshot = this.thirdCapture as OrderPaymentLocalSessionSnapshot
                val newSnapshot = this.fourthCapture as OrderPaymentLocalSessionSnapshot
                // Compare-and-set only while the stored snapshot is still the expected one
                return builder.loadLatest(database, token, sessionKey) == expectedSnapshot &&
                    (builder.boundary as PayStatus.Companion).compareAndSet(database, token, this.firstId, this.secondId, expectedSnapshot, newSnapshot)
            }
            2 -> {
                val messageId = this.firstCapture as String
                val clientId = this.secondCapture as String
                val builder = this.thirdCapture as MultipartBody.Builder
                var paymentRequest = this.fourthCapture as OrderPaymentSessionRequest?
                if (this.firstId <= 0L) {
                    throw IllegalArgumentException("\u652f\u4ed8\u79df\u7ea6\u7f3a\u5c11\u6709\u6548\u5e97\u94fa ID")
                }
                if (this.secondId <= 0L) {
                    throw IllegalArgumentException("\u652f\u4ed8\u79df\u7ea6\u7f3a\u5c11\u6709\u6548\u8ba2\u5355 ID")
                }
                if (messageId.isBlank()) {
                    throw IllegalArgumentException("\u652f\u4ed8\u79df\u7ea6\u7f3a\u5c11\u4f1a\u8bdd ID")
                }
                if (clientId.isBlank()) {
                    throw IllegalArgumentException("\u652f\u4ed8\u79df\u7ea6\u7f3a\u5c11\u6301\u6709\u8bbe\u5907")
                }
                val key = LeaseKey(this.firstId, this.secondId)
                // The clock is the Function0 in builder.type; its Number result is compared in
                // milliseconds with expiresAtMillis.
                val now = ((builder.type as Function0<*>).invoke() as Number).toLong()
                val state = builder.loadState(database, token, key)
                // Only a lease that has not yet expired blocks other sessions
                var lease = state?.lease
                // Expiry is inclusive: a lease ending at 1,900,000 is already free when now is
                // 1,900,000.
                if (lease != null && lease.expiresAtMillis <= now) {
                    lease = null
                }
                var riskHold = state?.riskHold
                val holdMatches = riskHold != null && riskHold.sessionId == messageId && riskHold.holderSn == clientId
                // Requests compare with ==, so two null requests count as the same.
                val sameRequest = state?.paymentRequest == paymentRequest
                // A live lease held by another session or holder, or tied to another request,
                // rejects the claim and returns the stored state, which is non-null because the
                // lease came from it. The same session, holder and request renew the lease
                // instead.
                if (lease != null && (lease.sessionId != messageId || lease.holderSn != clientId || !sameRequest)) {
                    return OrderPaymentSessionClaimDecision(false, state ?: throw IllegalArgumentException("Required value was null."))
                }
                // A hold survives only for the same session, holder and request; otherwise the new
                // state drops it.
                if (riskHold == null || !holdMatches || !sameRequest) {
                    riskHold = null
                }
                val version = _Util.nextPaymentSessionStateVersion(state?.version ?: 0L)
                // The lease lasts 15 minutes
                val newLease = OrderPaymentSessionLease(this.firstId, this.secondId, messageId, clientId, now + 900000L)
                // A kept hold implies sameRequest, so the stored request equals the passed one; if
                // both are null this throws.
                if (riskHold != null) {
                    // A kept risk hold keeps the request it was created for
                    paymentRequest = state!!.paymentRequest ?: throw IllegalArgumentException("Required value was null.")
                }
                // now becomes updatedAtMillis and the lease ends 900000 ms later, e.g. now
                // 1,000,000 gives expiresAtMillis 1,900,000.
                val newState = OrderPaymentSessionLeaseState(this.firstId, this.secondId, version, now, newLease, riskHold, paymentRequest)
                // A refused write reports false with the state read again, or with the earlier
                // state if that read finds none, and throws only if both are null.
                if (!(builder.boundary as OrderPaymentSessionReleaseQueue).persistIfNewer(database, token, newState)) {
                    val current = builder.loadState(database, token, key)
                        ?: state
                        ?: throw IllegalStateException("\u652f\u4ed8\u79df\u7ea6\u6301\u4e45\u5316\u51b2\u7a81\u540e\u7f3a\u5c11\u5f53\u524d\u72b6\u6001")
                    return OrderPaymentSessionClaimDecision(false, current)
                }
                return OrderPaymentSessionClaimDecision(true, newState)
            }
            else -> {
                // Reached by kind 3; unlike the lease claim, this branch does not validate the
                // ids, only the two strings.
                val holderSn = this.firstCapture as String
                val sessionId = this.secondCapture as String
                val builder = this.thirdCapture as MultipartBody.Builder
                val riskHoldClearance = this.fourthCapture as PaymentCreationRiskHoldClearance
                if (holderSn.isBlank()) {
                    throw IllegalArgumentException("\u652f\u4ed8\u98ce\u9669\u9501\u89e3\u9664\u7f3a\u5c11\u6301\u6709\u8bbe\u5907")
                }
                if (sessionId.isBlank()) {
                    throw IllegalArgumentException("\u652f\u4ed8\u98ce\u9669\u9501\u89e3\u9664\u7f3a\u5c11\u6301\u6709\u4f1a\u8bdd")
                }
                val key = LeaseKey(this.firstId, this.secondId)
                // With no stored state, the decision is false and carries a null state.
                var state = builder.loadState(database, token, key)
                    ?: return OrderPaymentRiskHoldClearDecision(false, null, false)
                val riskHold = state.riskHold
                if (riskHold == null) {
                    // Without a hold, a repeated clearance succeeds only if it matches the last receipt
                    val receipt = state.lastRiskHoldClearReceipt
                    return OrderPaymentRiskHoldClearDecision(
                        receipt != null && receipt.matches(riskHoldClearance, holderSn, sessionId, false),
                        state,
                        false
                    )
                }
                val remotePaymentId = riskHold.remotePaymentId
                val phase = riskHold.phase
                // A hold created for another clientRequestId, holder or session is left alone: the
                // decision is false, the state is unchanged and nothing is written.
                if (riskHold.clientRequestId != riskHoldClearance.clientRequestId || riskHold.holderSn != holderSn || riskHold.sessionId != sessionId) {
                    return OrderPaymentRiskHoldClearDecision(false, state, false)
                }
                // The reason's ordinal picks the rule. Ordinals 0 and 4 need a CREATION_RESERVED
                // hold with no remote payment id and a non-blank evidence reference. Ordinal 1 is
                // never allowed. Ordinals 2 and 3 need a REMOTE_BOUND hold whose remote payment id
                // equals the clearance's. Any other ordinal throws StartupException. Reordering
                // the enum's constants changes these rules.
                val allowed = when (riskHoldClearance.reason.ordinal) {
                    0, 4 -> phase == PaymentCreationRiskHoldPhase.CREATION_RESERVED && remotePaymentId == null &&
                        !riskHoldClearance.evidenceReference.isNullOrBlank()
                    1 -> false
                    2, 3 -> phase == PaymentCreationRiskHoldPhase.REMOTE_BOUND && remotePaymentId == riskHoldClearance.remotePaymentId
                    else -> throw StartupException(false)
                }
                if (!allowed) {
                    return OrderPaymentRiskHoldClearDecision(false, state, false)
                }
                val now = ((builder.type as Function0<*>).invoke() as Number).toLong()
                // The new state bumps the version, drops the hold and records a receipt of this
                // clearance, which the no-hold path above matches repeated clearances against.
                val newState = state.copy(
                    version = _Util.nextPaymentSessionStateVersion(state.version),
                    updatedAtMillis = now,
                    riskHold = null,
                    lastRiskHoldClearReceipt = OrderPaymentRiskHoldClearReceipt(
                        riskHoldClearance.clientRequestId,
                        riskHoldClearance.reason,
                        riskHoldClearance.remotePaymentId,
                        riskHoldClearance.evidenceReference,
                        holderSn,
                        sessionId,
                        false,
                        now
                    )
                )
                // On a refused write, the reloaded state is reported, or the earlier one if the
                // reload finds none; the first and third decision values both equal persisted.
                val persisted = (builder.boundary as OrderPaymentSessionReleaseQueue).persistIfNewer(database, token, newState)
                if (persisted) {
                    state = newState
                } else {
                    val current = builder.loadState(database, token, key)
                    if (current != null) {
                        state = current
                    }
                }
                return OrderPaymentRiskHoldClearDecision(persisted, state, persisted)
            }
        }
    }
}
