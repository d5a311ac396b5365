package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthorityRegistry
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncEventLedger
import com.selvero.xyxpos.core.data.sync.SyncInboxReservation
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.order.OrderMutationCodec
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.order.submitOrderMutationCommand
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The order-mutation coordinator the application registers
 * (OrderPaymentResultDurabilityPolicy.ORDER_MUTATION_COMMAND_COORDINATOR): it commits an order
 * command on this device while this device holds the order authority (the serving master). Each
 * command gets its id, the request's fingerprint and an inbox event leased under its id; the
 * commit step writes the command's receipt in the same plan as its rows, which closes that event.
 * A commit step's [OrderMutationRejectedException] answers Rejected with its code, as does a device
 * whose authority is nobody (ORDER_MUTATION_AUTHORITY_<mode>) and a type no commit step of this
 * schema serves (ORDER_MUTATION_TYPE_UNSUPPORTED). A device whose authority is the master over the
 * LAN sends the command there (OrderSyncTaskService.submitOrderMutationCommand).
 * Served: COMPLETE_SETTLEMENT (OrderSettlementCommit) and PAYMENT_COMMIT (OrderPaymentCommit).
 */
class OrderMutationCommandEngine : OrderMutationCommandCoordinator {
    override suspend fun submit(
        database: CoreRoomDatabase,
        request: OrderMutationRequest,
        shopToken: ShopDataScopeToken,
        execution: () -> Unit,
    ): OrderMutationSubmitResult {
        execution()
        val mode = OrderSyncBridge.resolveOrderMutationAuthority(shopToken)
        if (mode == OrderMutationAuthorityMode.REMOTE_AUTHORITY) {
            return OrderSyncTaskService.submitOrderMutationCommand(database, request, shopToken, execution)
        }
        if (mode != OrderMutationAuthorityMode.LOCAL_AUTHORITY) {
            return OrderMutationSubmitResult.Rejected(null, "ORDER_MUTATION_AUTHORITY_${mode.name}")
        }
        if (request.type != OrderMutationType.COMPLETE_SETTLEMENT && request.type != OrderMutationType.PAYMENT_COMMIT) {
            return OrderMutationSubmitResult.Rejected(null, "ORDER_MUTATION_TYPE_UNSUPPORTED")
        }
        return withContext(Dispatchers.IO) { commitLocally(database, request, shopToken, execution) }
    }

    private fun commitLocally(
        database: CoreRoomDatabase,
        request: OrderMutationRequest,
        shopToken: ShopDataScopeToken,
        execution: () -> Unit,
    ): OrderMutationSubmitResult {
        val shopId = shopToken.shopId
        val commandId = UUID.randomUUID().toString()
        val sourceSn = LocalTableOrderRepository.localSn()
        val reservation = SyncEventLedger.reserveIncomingWithLease(
            database, shopToken, commandId, shopId, sourceSn, INBOX_EVENT_TYPE,
        )
        val lease = reservation.leaseReceivedAtMillis
        if (reservation.reservation != SyncInboxReservation.ACQUIRED || lease == null) {
            return OrderMutationSubmitResult.Rejected(commandId, "ORDER_MUTATION_INBOX_${reservation.reservation.name}")
        }
        val context = OrderMutationCommitContext(
            commandId = commandId,
            sourceSn = sourceSn,
            requestFingerprint = OrderMutationCodec.fingerprint(request),
            type = request.type,
            orderId = request.orderId,
            deskId = request.deskId,
            baseOrderRevision = request.baseOrderRevision,
            expectedDeskRecordId = request.expectedDeskRecordId,
            writeAuthority = GoodsInventoryWriteAuthorityRegistry.currentAuthority(shopId),
            inboxEventId = commandId,
            inboxLeaseReceivedAtMillis = lease,
            validateExecution = execution,
            processOperatorId = request.processOperatorId,
            processOperatorName = request.processOperatorName,
            publicationEnvelope = null,
        )
        val repository = LocalTableOrderRepository({ database }, execution)
        return try {
            val result = repository.commitOrderMutation(context, request, shopToken)
            SyncEventLedger.markIncomingProcessedWithLease(database, shopToken, commandId, shopId, lease)
            OrderMutationSubmitResult.Committed(result)
        } catch (rejected: OrderMutationRejectedException) {
            markFailed(database, shopToken, commandId, lease, rejected)
            CoreLogger.w(TAG, "订单命令被拒绝 commandId=$commandId code=${rejected.errorCode} ${rejected.message}")
            OrderMutationSubmitResult.Rejected(commandId, rejected.errorCode)
        } catch (failure: Exception) {
            markFailed(database, shopToken, commandId, lease, failure)
            throw failure
        }
    }

    private fun markFailed(
        database: CoreRoomDatabase,
        shopToken: ShopDataScopeToken,
        commandId: String,
        lease: Long,
        failure: Exception,
    ) {
        // A shop switched meanwhile leaves the event to the inbox recovery.
        runCatching {
            SyncEventLedger.markIncomingFailedWithLease(
                shopToken.shopId, lease, database, shopToken, commandId, failure.toString(),
            )
        }
    }

    private companion object {
        const val TAG = "OrderMutationEngine"
        const val INBOX_EVENT_TYPE = "ORDER_MUTATION_COMMAND"
    }
}

/**
 * The commit step of the request's type: the one the engine runs for this device's own commands
 * and a serving master runs for a command a replica sent over the LAN (LanSyncTransportTask kind
 * 25). A type no commit step of this schema serves is rejected.
 */
internal fun LocalTableOrderRepository.commitOrderMutation(
    context: OrderMutationCommitContext,
    request: OrderMutationRequest,
    token: ShopDataScopeToken,
): OrderMutationCommitResult = when (request.type) {
    OrderMutationType.COMPLETE_SETTLEMENT -> commitOrderSettlement(
        context,
        requireNotNull(request.completionInput) { "结算命令缺少完成参数" },
        token,
    )
    OrderMutationType.PAYMENT_COMMIT -> commitOrderPayment(
        context,
        requireNotNull(request.paymentCommitInput) { "支付提交命令缺少提交参数" },
        token,
    )
    else -> throw OrderMutationRejectedException(
        "ORDER_MUTATION_TYPE_UNSUPPORTED",
        "订单命令类型不受支持 type=${request.type}",
    )
}
