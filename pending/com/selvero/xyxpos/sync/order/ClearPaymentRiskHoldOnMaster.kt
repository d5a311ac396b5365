/*
 * Clears a payment risk hold on an order's payment session lease and records payment session
 * releases, with both functions running on the IO dispatcher. The clear function loads the current
 * lease from the shared registry. For a locally committed payment, it first binds the remote
 * payment under the order lock when the hold has none. If no hold remains, the answer comes from
 * the lease's last clear receipt. Otherwise the hold must match this request and localSn, and it
 * is cleared under the per-order lease lock. The release function enqueues a release and wraps any
 * failure in a not-recorded exception.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionReleaseNotRecordedException
import com.selvero.xyxpos.core.data.payment.PaymentCreationIntentCoordinator
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHoldClearReason
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHoldClearance
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.payment.OrderPaymentRiskHoldClearDecision
import com.selvero.xyxpos.sync.payment.OrderPaymentSessionLeaseRegistry
import com.selvero.xyxpos.sync.payment.OrderPaymentSessionReleaseQueue

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object ClearPaymentRiskHoldOnMaster {
    /**
     * Returns true when this clearance's hold is gone or was just cleared. False means nothing was
     * cleared, and callers get no reason.
     */
    suspend fun clearPaymentRiskHoldOnMaster(
        orderId: Long,
        expectedShopToken: ShopDataScopeToken,
        localSn: String,
        database: CoreRoomDatabase,
        clearance: PaymentCreationRiskHoldClearance,
    ): Boolean = withContext(Dispatchers.IO) {
        if (orderId <= 0L) return@withContext false
        // The shop scope is checked before any lease or payment data is read, and the same token
        // is passed to every later call.
        ShopDataScope.requireUnchanged(expectedShopToken)
        if (localSn.isBlank()) return@withContext false
        val registry = OrderSyncTaskService.paymentSessionLeaseRegistry
        val currentLease = registry.load(expectedShopToken.shopId, orderId, database, expectedShopToken)
        // This is null both when no lease exists and when the lease has no hold, and the two cases
        // are told apart further down.
        val currentHold = currentLease?.riskHold
        if (clearance.reason == PaymentCreationRiskHoldClearReason.LOCAL_PAYMENT_COMMITTED) {
            // A committed clearance writes nothing unless a local terminal payment fact already
            // exists for it.
            if (!OrderSyncTaskService.hasLocalPaymentTerminalFact(database, orderId, clearance, expectedShopToken)) {
                return@withContext false
            }
            // No hold of this request is left to clear.
            if (currentHold == null || currentHold.clientRequestId != clearance.clientRequestId) {
                return@withContext true
            }
            // If the hold has no remote payment id yet, the clearance's id is bound to the order
            // under the order lock. requireNotNull throws IllegalArgumentException if the
            // clearance has none.
            if (currentHold.remotePaymentId == null) {
                val shopId = expectedShopToken.shopId
                val remotePaymentId = requireNotNull(clearance.remotePaymentId).toLong()
                val clientRequestId = clearance.clientRequestId
                require(shopId == expectedShopToken.shopId)
                val executor = PaymentCreationIntentCoordinator.executorFor(database, expectedShopToken)
                val committed = executor.withOrderLock(shopId, orderId) {
                    executor.bindRemotePayment(shopId, remotePaymentId, orderId, clientRequestId)
                }
                // If the bind does not commit, the hold stays in place and false is returned.
                if (!committed) return@withContext false
            }
        }
        // With no lease, only non-committed reasons get here, because a committed clearance with
        // no hold has already returned true.
        if (currentLease == null) return@withContext false
        if (currentHold == null) {
            // With no hold left, success depends on whether the last accepted clear receipt
            // matches. For a committed clearance, localSn and the session id are passed as null.
            val acceptedReceipt = currentLease.lastRiskHoldClearReceipt
            return@withContext acceptedReceipt != null && acceptedReceipt.matches(
                clearance,
                if (clearance.reason == PaymentCreationRiskHoldClearReason.LOCAL_PAYMENT_COMMITTED) {
                    null
                } else {
                    localSn
                },
                if (clearance.reason == PaymentCreationRiskHoldClearReason.LOCAL_PAYMENT_COMMITTED) {
                    null
                } else {
                    acceptedReceipt.sessionId
                },
                clearance.reason == PaymentCreationRiskHoldClearReason.LOCAL_PAYMENT_COMMITTED,
            )
        }
        // A hold owned by a different request or by a different localSn is never cleared here.
        if (
            currentHold.clientRequestId != clearance.clientRequestId ||
            currentHold.holderSn != localSn
        ) return@withContext false
        when (clearance.reason) {
            PaymentCreationRiskHoldClearReason.LOCAL_PAYMENT_COMMITTED -> {
                // The terminal fact is checked again after the possible bind above, just before
                // clearing.
                if (!OrderSyncTaskService.hasLocalPaymentTerminalFact(database, orderId, clearance, expectedShopToken)) {
                    return@withContext false
                }
                val shopId = expectedShopToken.shopId
                // Clearing runs under the lock for this shop and order key. Success needs an
                // accepted decision that also carries a state.
                val decision: OrderPaymentRiskHoldClearDecision = registry.leaseLocks.runExclusive(
                    OrderPaymentSessionLeaseRegistry.LeaseKey(shopId, orderId),
                ) {
                    registry.clearCommittedRiskHoldLocked(shopId, orderId, database, expectedShopToken, clearance)
                }
                return@withContext decision.accepted && decision.state != null
            }
            else -> {
                val shopId = expectedShopToken.shopId
                // The session id comes from the hold loaded before the lock was taken, not from a
                // read inside it.
                val sessionId = currentHold.sessionId
                val decision: OrderPaymentRiskHoldClearDecision = registry.leaseLocks.runExclusive(
                    OrderPaymentSessionLeaseRegistry.LeaseKey(shopId, orderId),
                ) {
                    registry.clearTerminalRiskHoldLocked(
                        localSn,
                        sessionId,
                        shopId,
                        orderId,
                        database,
                        expectedShopToken,
                        clearance,
                    )
                }
                return@withContext decision.accepted && decision.state != null
            }
        }
    }

    suspend fun releaseSession(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        orderId: Long,
        localSn: String,
        sessionId: String,
    ) = withContext(Dispatchers.IO) {
        try {
            // Any Exception raised while enqueueing is rethrown with the fixed code as message and
            // the original error as cause.
            OrderPaymentSessionReleaseQueue.enqueue(orderId, database, expectedShopToken, localSn, sessionId)
        } catch (error: Exception) {
            throw OrderPaymentSessionReleaseNotRecordedException(
                "PAYMENT_SESSION_RELEASE_NOT_RECORDED",
                error,
            )
        }
    }
}
