/*
 * Stores and clears payment-creation risk holds for the order bridge, gates acknowledgement of a
 * QRIS payment result, and starts inventory configuration requests from this device. Hold upserts
 * and clears are passed to OrderSyncTaskService, and each is capped at 15 seconds.
 * persistBeforeAck checks the pending session's remote payment against the expected identity. A
 * paid result goes to one callback and any other result to another. configure checks the shop data
 * scope, the device control request, the local role and the role coordinator's authority in turn.
 * It captures an origin, checks all of these again, and then hands the requests to
 * InventoryConfigurationSync with a relay to the leader.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.order.resolveRemotePayment
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventorySetRequest
import com.selvero.xyxpos.core.data.order.OrderMutationCommandCoordinator
import com.selvero.xyxpos.core.data.order.OrderMutationCommandEngine
import com.selvero.xyxpos.core.data.order.OrderMutationRequest
import com.selvero.xyxpos.core.data.order.PaymentCreationRiskHoldCoordinator
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHold
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHoldClearance
import com.selvero.xyxpos.core.data.payment.QrisPaymentTerminalResult
import com.selvero.xyxpos.core.data.payment.QrisPendingSession
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.model.SyncDeviceType
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class OrderPaymentResultDurabilityPolicy : PaymentCreationRiskHoldCoordinator {
    /**
     * withTimeoutOrNull returns null once 15,000 ms pass, and the elvis turns that into false, so
     * the caller cannot tell a timed-out store from a refused one.
     */
    override suspend fun upsert(hold: PaymentCreationRiskHold, shopToken: ShopDataScopeToken): Boolean =
        withTimeoutOrNull(15_000L) { upsertRiskHold(hold, shopToken) } ?: false

    /**
     * Clearing has the same 15-second cap, and a timeout also returns false.
     */
    override suspend fun clear(orderId: Long, clearance: PaymentCreationRiskHoldClearance, shopToken: ShopDataScopeToken): Boolean =
        withTimeoutOrNull(15_000L) { clearRiskHold(orderId, clearance, shopToken) } ?: false

    /** Stores the risk hold on this device's payment-session lease state. */
    private suspend fun upsertRiskHold(hold: PaymentCreationRiskHold, shopToken: ShopDataScopeToken): Boolean =
        OrderSyncTaskService.upsertOrderPaymentRiskHold(hold, shopToken)

    /** Clears the order's risk hold on this device's lease state. */
    private suspend fun clearRiskHold(
        orderId: Long,
        clearance: PaymentCreationRiskHoldClearance,
        shopToken: ShopDataScopeToken,
    ): Boolean = OrderSyncTaskService.clearOrderPaymentRiskHold(orderId, clearance, shopToken)

    companion object {
        /** The instance that runs the inventory configuration requests (the table-clear settings coordinator). */
        @JvmField
        val TABLE_CLEAR_COORDINATOR = OrderPaymentResultDurabilityPolicy()

        /** The order-mutation coordinator the application registers with the order bridge. */
        @JvmField
        val ORDER_MUTATION_COMMAND_COORDINATOR: OrderMutationCommandCoordinator = OrderMutationCommandEngine()

        // Returns the session that was handed to the callback it chose. An identity mismatch
        // throws before any callback runs, and an exception from a callback propagates without a
        // return value.
        suspend fun persistBeforeAck(
            view: QrisPendingSession,
            expectedPaymentId: Long?,
            expectedTransactionId: String?,
            terminal: QrisPaymentTerminalResult,
            settleConfirmedPayment: suspend (QrisPendingSession) -> Unit,
            recordConfirmedOrderState: suspend (QrisPendingSession) -> Unit,
        ): QrisPendingSession {
            // A null result from resolveRemotePayment means the session does not hold the expected
            // payment, so the call fails with IllegalArgumentException.
            val remote = view.resolveRemotePayment(expectedPaymentId, expectedTransactionId)
                ?: throw IllegalArgumentException("PAYMENT_RESULT_PENDING_IDENTITY_MISMATCH")
            if (terminal == QrisPaymentTerminalResult.PAID) {
                // A paid result must carry a payment id. For example, an expected id of 42 against
                // a resolved remote id of 41 fails the require below.
                val paymentId = requireNotNull(expectedPaymentId) { "PAYMENT_RESULT_PAID_IDENTITY_MISSING" }
                require(remote.id == paymentId) { "PAYMENT_RESULT_PAID_IDENTITY_MISMATCH" }
                // The confirmed copy clears the status and takes the order id from the view. It
                // uses the expected transaction id when one was given and otherwise keeps the
                // remote one.
                val confirmed = view.copy(
                    remotePayment = remote.copy(
                        status = null,
                        orderId = view.orderId,
                        transactionId = expectedTransactionId ?: remote.transactionId,
                    ),
                )
                settleConfirmedPayment(confirmed)
                return confirmed
            }
            // A result that is not paid keeps the resolved remote payment unchanged.
            val persisted = view.copy(remotePayment = remote)
            recordConfirmedOrderState(persisted)
            return persisted
        }
    }

    suspend fun configure(
        requests: List<GoodsInventorySetRequest>,
        clearOnly: Boolean,
        dataScope: ShopDataScopeToken,
    ): Int {
        // The data scope is checked before any device request is captured, so a shop switch stops
        // the call early.
        ShopDataScope.requireUnchanged(dataScope)
        val request = OrderSyncTaskService.captureDeviceControlRequest(dataScope)
        val manager = request.manager
        // A device with no published role cannot configure inventory, and ad display devices are
        // rejected outright.
        val local = request.readPublishedRole()?.localProfile
            ?: throw IllegalArgumentException("库存同步尚未初始化")
        if (local.deviceType == SyncDeviceType.AD_DISPLAY) {
            throw IllegalStateException("广告机不参与库存设置")
        }
        val app = CoreDatabaseManager.database
        // The request is checked again after the database is read, so a request that was replaced
        // in the meantime fails here.
        request.requireCurrent()
        val roleToken = manager.currentRoleCoordinatorToken()
            ?: throw IllegalArgumentException("库存设置主机暂不可用")
        // The authority is validated against the leader named in the role token.
        val coordinatorAuthority = manager.requireValidatedRoleCoordinatorAuthority(
            token = roleToken,
            sourceSn = roleToken.leaderSn,
        )
        // The origin also captures the caller's coroutine context.
        val origin = InventoryConfigurationOrigin(app, request, roleToken, coordinatorAuthority, coroutineContext)
        // Re-check the request, the data scope and the coordinator once the origin is captured.
        coroutineContext.ensureActive()
        request.requireCurrent()
        ShopDataScope.requireUnchanged(request.token)
        // The second validation uses the leaderSn carried by the authority that was returned
        // earlier.
        manager.requireValidatedRoleCoordinatorAuthority(
            token = roleToken,
            sourceSn = coordinatorAuthority.leaderSn,
        )
        // The count returned by InventoryConfigurationSync is passed straight back to the caller.
        // Each relay to the leader reuses the request and database captured above.
        return InventoryConfigurationSync.request(
            requests = requests,
            clearOnly = clearOnly,
            origin = origin,
            sendToLeader = { type, body, leaderSn, requestId ->
                OrderSyncApprovalActions.relayInventoryConfiguration(type, body, leaderSn, requestId, request, app)
            },
        )
    }
}
