package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderPaymentCommitFactOrigin
import com.selvero.xyxpos.core.data.order.OrderPaymentCommitInput
import com.selvero.xyxpos.core.data.order.OrderPaymentCreationRiskBinding
import com.selvero.xyxpos.core.data.order.PendingOrderPayment
import com.selvero.xyxpos.core.data.payment.OrderPaymentLocalSessionRegistry.SessionKey
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlin.coroutines.cancellation.CancellationException

/**
 * The commit steps of [OrderPaymentLocalSessionRegistry]: each is a compare-and-set on the stored
 * session snapshot, ACQUIRED to COMMITTING when a confirmed payment is registered, COMMITTING to
 * CONSUMED once the order authority has committed it.
 */

/**
 * Freezes [payment] as the session's commit: the order's ACQUIRED session becomes COMMITTING with
 * the payment id and the commit input (this session's id and frozen request). When no ACQUIRED
 * session is stored (it was released), [recoverReleased] may restore one; without it the order
 * counts as occupied. A session changed by another writer in between stops the commit.
 */
internal suspend fun OrderPaymentLocalSessionRegistry.beginDurablyAuthorizedCommit(
    database: CoreRoomDatabase,
    shopToken: ShopDataScopeToken,
    shopId: Long,
    orderId: Long,
    commandId: String,
    payment: PendingOrderPayment,
    factOrigin: OrderPaymentCommitFactOrigin,
    requestIntent: OrderPaymentCreationRiskBinding?,
    finalizeSettlement: Boolean,
    recoverReleased: suspend () -> OrderPaymentLocalSessionSnapshot?,
): OrderPaymentLocalCommitAuthorization {
    OrderPaymentLocalSessionRegistry.requireScope(shopToken, shopId, orderId)
    val key = SessionKey(shopId, orderId)
    val acquired = OrderPaymentLocalSessionRegistryLambda5(this, database, shopToken, key, 1).invoke()
        as OrderPaymentLocalSessionSnapshot?
        ?: recoverReleased()?.takeIf { it.phase == OrderPaymentLocalSessionPhase.ACQUIRED }
        ?: throw OrderPaymentSessionOccupiedException(orderId)
    val commitInput = OrderPaymentCommitInput(
        commandId = commandId,
        sessionId = acquired.sessionId,
        paymentRequest = acquired.paymentRequest,
        factOrigin = factOrigin,
        creationRiskBinding = requestIntent,
        payment = payment,
        finalizeSettlement = finalizeSettlement,
        requireTableClear = false,
    )
    val committing = acquired.copy(
        phase = OrderPaymentLocalSessionPhase.COMMITTING,
        version = acquired.version + 1,
        commitPaymentId = payment.paymentId,
        paymentCommitInput = commitInput,
    )
    check(boundary.compareAndSet(database, shopToken, shopId, orderId, acquired, committing)) {
        "支付会话在登记提交前已变化 orderId=$orderId"
    }
    return OrderPaymentLocalCommitAuthorization(
        shopId = shopId,
        orderId = orderId,
        sessionId = committing.sessionId,
        paymentId = payment.paymentId,
        paymentRequest = committing.paymentRequest,
        paymentCommitInput = commitInput,
    )
}

/**
 * Stores [snapshot] as the order's session again when none is stored (the released session
 * restored); true when written.
 */
internal fun OrderPaymentLocalSessionRegistry.restoreReleased(
    database: CoreRoomDatabase,
    shopToken: ShopDataScopeToken,
    snapshot: OrderPaymentLocalSessionSnapshot,
): Boolean {
    OrderPaymentLocalSessionRegistry.requireScope(shopToken, snapshot.shopId, snapshot.orderId)
    return boundary.compareAndSet(database, shopToken, snapshot.shopId, snapshot.orderId, null, snapshot)
}

/**
 * Moves the committed session to CONSUMED when the stored session is the one [authorization]
 * names (session, payment id and commit input); a session already CONSUMED by the same commit
 * counts as done. Any failure but cancellation goes to [onFailure] and answers false.
 */
internal fun OrderPaymentLocalSessionRegistry.consumeCommitted(
    authorization: OrderPaymentLocalCommitAuthorization,
    database: CoreRoomDatabase,
    shopToken: ShopDataScopeToken,
    onFailure: (Exception) -> Unit,
): Boolean {
    val key = SessionKey(authorization.shopId, authorization.orderId)
    return try {
        OrderPaymentLocalSessionRegistry.requireScope(shopToken, key.shopId, key.orderId)
        val snapshot = loadLatest(database, shopToken, key) ?: return false
        val sameCommit = snapshot.sessionId == authorization.sessionId &&
            snapshot.commitPaymentId == authorization.paymentId &&
            snapshot.paymentCommitInput == authorization.paymentCommitInput
        when {
            !sameCommit -> false
            snapshot.phase == OrderPaymentLocalSessionPhase.COMMITTING ->
                boundary.compareAndSet(
                    database,
                    shopToken,
                    key.shopId,
                    key.orderId,
                    snapshot,
                    snapshot.next(OrderPaymentLocalSessionPhase.CONSUMED),
                )
            else -> snapshot.phase == OrderPaymentLocalSessionPhase.CONSUMED
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        onFailure(error)
        false
    }
}
