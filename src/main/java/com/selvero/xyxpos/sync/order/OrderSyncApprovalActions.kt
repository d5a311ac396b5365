/*
 * Entry points for order approval and for relaying inventory configuration. Approval runs locally
 * when this device has local order-mutation authority. Otherwise it is sent as an APPROVE_ORDER
 * control request to the coordinator's leader device, and the reply is checked against the
 * command. Both relay methods hand off to OrderSyncTaskService.sendInventoryConfigurationMessage.
 * One of them takes the database from the received message.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BackendOrderRecoverySource
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.OrderApprovalCommand
import com.selvero.xyxpos.core.data.order.OrderApprovalStatus
import com.selvero.xyxpos.core.data.order.OrderDetailAuditOutcome
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.message.BusinessMessage

import kotlin.coroutines.coroutineContext

internal object OrderSyncApprovalActions {
    /**
     * Checks the recovery source and the shop scope first. It requires a sync manager and a role
     * coordinator token even on the local path, and fails with MASTER_UNAVAILABLE when either is
     * missing.
     */
    suspend fun approveOrder(
        database: CoreRoomDatabase,
        command: OrderApprovalCommand,
        token: ShopDataScopeToken,
        recoverySource: BackendOrderRecoverySource?
    ): OrderDetailAuditOutcome {
        recoverySource?.requireCurrent()
        ShopDataScope.requireUnchanged(token)
        val manager = requireNotNull(OrderSyncTaskService.syncManager) { "MASTER_UNAVAILABLE" }
        val coordinator = requireNotNull(manager.currentRoleCoordinatorToken()) { "MASTER_UNAVAILABLE" }
        // Any authority mode other than local or remote ends in MASTER_UNAVAILABLE.
        return when (OrderSyncTaskService.resolveOrderMutationAuthority(token)) {
            OrderMutationAuthorityMode.LOCAL_AUTHORITY ->
                OrderSyncTaskService.executeApprovalCommand(database, command, token, recoverySource)

            OrderMutationAuthorityMode.REMOTE_AUTHORITY -> {
                val requestContext = OrderSyncTaskService.requireControlRequestContext(manager, token)
                // Wraps the request context so that the reply is validated by
                // externalControlCompletionHandler, using the calling coroutine context, the
                // manager, the coordinator token and the scope token.
                val protectedRequestContext = DeviceControlRequestContext(
                    manager = manager,
                    token = token,
                    validate = DeviceControlRequestContext.externalControlCompletionHandler(
                        actionContext = coroutineContext,
                        requestContext = requestContext,
                        recoverySource = recoverySource,
                        syncManager = manager,
                        coordinatorToken = coordinator,
                        token = token
                    )
                )
                val response = OrderSyncTaskService.requestDeviceControl(
                    sn = coordinator.leaderSn,
                    action = "APPROVE_ORDER",
                    payload = command.encode(),
                    requestContext = protectedRequestContext
                )
                // After the suspending request returns, re-checks that the shop scope, the sync
                // manager instance and the coordinator token are unchanged. If any of them
                // changed, the call throws instead of accepting the reply.
                ShopDataScope.requireUnchanged(token)
                check(OrderSyncTaskService.syncManager === manager && manager.currentRoleCoordinatorToken() == coordinator)
                // The reply must name the same detail id and order id as the command.
                require(
                    response.getLong("detailId") == command.detailId &&
                        response.getLong("orderId") == command.orderId
                )
                // If fromValue returns null, requireNotNull fails. The alreadyFinal flag is passed
                // through unchanged.
                val status = requireNotNull(OrderApprovalStatus.fromValue(response.getString("status")))
                OrderDetailAuditOutcome(status, response.getBoolean("alreadyFinal"))
            }

            else -> error("MASTER_UNAVAILABLE")
        }
    }

    suspend fun relayInventoryConfigurationFromMessage(
        type: BusinessMessageType,
        traceId: String,
        sourceSn: String,
        snapshotTimestamp: String,
        requestContext: DeviceControlRequestContext,
        message: BusinessMessage
    ) {
        // Throws IllegalArgumentException when the message carries no received database.
        val database = requireNotNull(
            value = message.receivedDatabase
        )
        OrderSyncTaskService.sendInventoryConfigurationMessage(
            type,
            traceId,
            sourceSn,
            snapshotTimestamp,
            requestContext,
            database
        )
    }

    /**
     * Same hand-off as above, but the caller supplies the database.
     */
    suspend fun relayInventoryConfiguration(
        type: BusinessMessageType,
        traceId: String,
        sourceSn: String,
        snapshotTimestamp: String,
        requestContext: DeviceControlRequestContext,
        database: CoreRoomDatabase
    ) {
        OrderSyncTaskService.sendInventoryConfigurationMessage(
            type,
            traceId,
            sourceSn,
            snapshotTimestamp,
            requestContext,
            database
        )
    }
}
