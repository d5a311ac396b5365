package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.order.KdsStateStore
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.order.OrderSyncBundle
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.order.OrderMutationRejectedException
import com.selvero.xyxpos.core.data.sync.SyncEventLedger
import com.selvero.xyxpos.core.data.sync.SyncInboxReservation
import com.selvero.xyxpos.core.log.CoreErrorLogStore
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.LanSyncLocatorLambda2
import com.selvero.xyxpos.sync.core.SyncLeaderFenceRejectedException
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.model.SyncMessage
import com.selvero.xyxpos.sync.model.SyncPayload
import com.selvero.xyxpos.sync.model.SyncPayloadType
import com.selvero.xyxpos.sync.order.OrderSyncCodec.toBundle
import com.selvero.xyxpos.sync.task.SyncDataTaskComplete
import com.selvero.xyxpos.sync.task.SyncDataTaskReceiveResult
import com.selvero.xyxpos.sync.task.SyncDataTaskResult
import com.selvero.xyxpos.sync.task.SyncTaskReceiveUnavailableException
import java.util.concurrent.Callable
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext

/*
 * The receiving side of an order task: the chunks the sender announced are reassembled, the order
 * snapshot is checked (its commandId, its shop, the serving master's fence) and written in one
 * transaction, or, on the serving master, a replica's order mutation command is committed; the
 * task RESULT goes back to the sender, which completes its import ACK.
 */

/**
 * Completes the task [complete] that [message]'s sender streamed and answers it with a RESULT: a
 * task the receiver lost or could not take is retryable, a fence that is not the serving master's
 * is retryable, anything else that fails is final.
 */
internal suspend fun OrderSyncTaskService.handleTaskCompleteWithinTrace(
    manager: MasterSlaveSyncManager,
    token: ShopDataScopeToken,
    message: SyncMessage,
    complete: SyncDataTaskComplete,
) {
    val sourceSn = message.fromSn
    val result = try {
        val received = synchronized(taskReceiver) {
            taskReceiver.onComplete(complete, incomingTaskSessionScope(message, token))
        }
        if (received.meta.contentType == ORDER_MUTATION_TASK_TYPE) {
            applyReceivedOrderMutationCommand(manager, token, message, received)
        } else {
            importReceivedOrderTask(manager, token, sourceSn, received)
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: SyncTaskReceiveUnavailableException) {
        SyncDataTaskResult(complete.taskId, false, error.message.orEmpty(), 0, true, error.errorCode)
    } catch (error: SyncLeaderFenceRejectedException) {
        SyncDataTaskResult(complete.taskId, false, error.message.orEmpty(), 0, true, "LEADER_FENCE_REJECTED")
    } catch (error: Exception) {
        CoreLogger.e("OrderSyncTaskService", "订单任务导入失败 source=$sourceSn taskId=${complete.taskId}", error)
        SyncDataTaskResult(complete.taskId, false, error.message.orEmpty(), 0, false, "ORDER_IMPORT_FAILED")
    }
    val body = LanSyncLocatorLambda2(result, 8).invoke() as String
    if (!manager.sendPayload(sourceSn, SyncPayload(SyncPayloadType.DATA, body))) {
        CoreLogger.w("OrderSyncTaskService", "订单任务结果未送达 source=$sourceSn taskId=${complete.taskId}")
    }
}

/** The inbox event type of an order mutation command (the engine's local commands use the same). */
private const val ORDER_MUTATION_INBOX_EVENT_TYPE = "ORDER_MUTATION_COMMAND"

/**
 * Commits an order mutation command a replica sent (task type order_mutation_v1) on this serving
 * master, under an inbox lease on the command's id, and answers with its commit result. A command
 * already processed is answered from its stored receipt; a rejection of the commit step comes back
 * with its code; a lease another delivery holds is retryable.
 */
private suspend fun OrderSyncTaskService.applyReceivedOrderMutationCommand(
    manager: MasterSlaveSyncManager,
    token: ShopDataScopeToken,
    message: SyncMessage,
    received: SyncDataTaskReceiveResult,
): SyncDataTaskResult {
    val taskId = received.meta.taskId
    val database = com.selvero.xyxpos.core.data.db.CoreDatabaseManager.getDatabase()
    val envelope = OrderMutationCodec.decode(received.content)
    val reservation = withContext(Dispatchers.IO) {
        SyncEventLedger.reserveIncomingWithLease(
            database, token, envelope.commandId, token.shopId, message.fromSn, ORDER_MUTATION_INBOX_EVENT_TYPE,
        )
    }
    val lease = when (reservation.reservation) {
        SyncInboxReservation.ACQUIRED -> requireNotNull(reservation.leaseReceivedAtMillis)
        // Nothing is committed again: the receipt lookup answers it.
        SyncInboxReservation.ALREADY_PROCESSED -> 0L
        else -> return SyncDataTaskResult(
            taskId, false, "order command inbox ${reservation.reservation}", received.progress.receivedBytes,
            reservation.reservation != SyncInboxReservation.ALREADY_REJECTED,
            "ORDER_MUTATION_INBOX_${reservation.reservation.name}", commandId = envelope.commandId,
        )
    }
    val trace = CoreErrorLogStore.create("master.order_mutation", "commandId=${envelope.commandId}", false)
    val execution = currentCoroutineContext()
    val applied = try {
        withContext(Dispatchers.IO) {
            applyOrderMutationCommand(
                database, manager, token, received.content, trace, message, execution,
                { OrderSyncTaskService.requireMembershipRuntime(manager, token) },
                envelope.commandId, lease,
            )
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        if (reservation.reservation == SyncInboxReservation.ACQUIRED) {
            runCatching {
                withContext(Dispatchers.IO) {
                    OrderMutationFailureRecorder(database, token, envelope.commandId, lease, error, envelope).run()
                }
            }
        }
        if (error !is OrderMutationRejectedException) throw error
        CoreLogger.w("OrderSyncTaskService", "订单命令被拒绝 commandId=${envelope.commandId} code=${error.errorCode} ${error.message}")
        return SyncDataTaskResult(
            taskId, false, error.message.orEmpty(), received.progress.receivedBytes, error.retryable, error.errorCode,
            commandId = envelope.commandId,
        )
    }
    val commit = requireNotNull(applied.mutationCommit)
    return SyncDataTaskResult(
        taskId = taskId,
        success = true,
        message = "",
        receivedBytes = received.progress.receivedBytes,
        leaderSn = envelope.expectedLeaderSn,
        leaderEpoch = envelope.expectedLeaderEpoch,
        leaderLeaseId = envelope.expectedLeaderLeaseId,
        commandId = commit.commandId,
        orderId = commit.orderId,
        orderRevision = commit.orderRevision,
        detailId = commit.detailId,
        paymentId = commit.paymentId,
        pendingApproval = commit.pendingApproval,
        affectedOrderIds = commit.affectedOrderIds,
    )
}

/** Imports one reassembled task; only order snapshots (task type order_sync) are taken. */
private suspend fun OrderSyncTaskService.importReceivedOrderTask(
    manager: MasterSlaveSyncManager,
    token: ShopDataScopeToken,
    sourceSn: String,
    received: SyncDataTaskReceiveResult,
): SyncDataTaskResult {
    val taskId = received.meta.taskId
    require(received.meta.contentType == ORDER_SYNC_TASK_TYPE) {
        "不支持的订单任务类型 ${received.meta.contentType}"
    }
    val envelope = LanSyncLocatorLambda2(received, 9).invoke() as OrderSyncEnvelope
    val commandId = OrderSyncCodec.requireCommandId(received.content, envelope)
    require(envelope.sourceSn == sourceSn) { "订单任务来源不一致 source=$sourceSn envelope=${envelope.sourceSn}" }
    val fence = SyncLeaderFenceToken(token.shopId, envelope.leaderEpoch, envelope.leaderSn, envelope.leaderLeaseId)
    val authority = manager.requireValidatedRoleCoordinatorAuthority(fence, sourceSn)
    val bundle = envelope.toBundle()
    val database = com.selvero.xyxpos.core.data.db.CoreDatabaseManager.getDatabase()
    val applied = withContext(Dispatchers.IO) {
        applyReplicatedOrderBundle(database, token, bundle, authority) {
            manager.requireValidatedRoleCoordinatorAuthority(fence, sourceSn)
        }
    }
    val orderId = requireNotNull(bundle.order.id)
    if (applied) {
        OrderSyncBridge.notifyRemoteOrderImported(orderId, token.shopId)
    }
    return SyncDataTaskResult(
        taskId = taskId,
        success = true,
        message = if (applied) "" else "STALE_REVISION",
        receivedBytes = received.progress.receivedBytes,
        leaderSn = fence.leaderSn,
        leaderEpoch = fence.epoch,
        leaderLeaseId = fence.leaseId,
        commandId = commandId,
        orderId = orderId,
        orderRevision = bundle.order.revision,
    )
}

/**
 * Writes the master's snapshot of one order in one transaction: the order row and, replacing what
 * is stored for it, its details, items, package items, payments, tax and additional records; its
 * payment transactions, processes, desk records and process persistence are upserted. A snapshot
 * older than the stored revision writes nothing (false).
 */
internal fun applyReplicatedOrderBundle(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    bundle: OrderSyncBundle,
    authority: GoodsInventoryWriteAuthority.ServingMaster,
    requireSource: () -> Unit,
): Boolean {
    val shopId = token.shopId
    val orderId = requireNotNull(bundle.order.id)
    require(bundle.order.deptId == shopId) { "订单快照不属于当前店铺 orderId=$orderId" }
    val written = database.runInTransaction(Callable {
        ShopDataScope.requireUnchanged(token)
        requireSource()
        val stored = database.orderInfoDao().getIncludingDeleted(orderId, shopId)
        if ((stored?.revision ?: 0) > (bundle.order.revision ?: 0)) return@Callable false
        database.orderInfoDao().insert(bundle.order)
        database.orderInfoDetailDao().deleteByOrderId(orderId, shopId)
        database.orderInfoDetailDao().insertAll(bundle.details)
        database.orderGoodsItemDao().deleteByOrderId(orderId, shopId)
        database.orderGoodsItemDao().insertAll(bundle.items)
        database.orderPackageItemDao().deleteByOrderId(orderId, shopId)
        database.orderPackageItemDao().insertAll(bundle.packageItems)
        database.orderPaymentDao().deleteByOrderId(orderId, shopId)
        database.orderPaymentDao().insertAll(bundle.payments)
        database.orderTaxRecordDao().deleteByOrderId(orderId, shopId)
        database.orderTaxRecordDao().insertAll(bundle.taxRecords)
        database.orderAdditionalRecordDao().deleteByOrderId(orderId, shopId)
        database.orderAdditionalRecordDao().insertAll(bundle.additionalRecords)
        val transactions = database.orderPaymentTransactionDao()
        bundle.paymentTransactions.forEach { transaction ->
            if (transactions.getById(transaction.id, shopId) == null) {
                transactions.insert(transaction)
            } else {
                transactions.update(transaction)
            }
        }
        database.orderProcessDao().insertAll(bundle.processes)
        (listOfNotNull(bundle.deskRecord) + bundle.closedDeskRecords).takeIf { it.isNotEmpty() }
            ?.let { database.deskRecordDao().insertAll(it) }
        val persistence = bundle.processPersistence
        database.orderProcessPersistenceDao().mergeImportedPersistence(
            shopId,
            persistence.links,
            persistence.boundaries,
            persistence.tasks,
            persistence.backendAcknowledgements,
        )
        requireSource()
        true
    })
    if (written) {
        KdsStateStore.committed(database, token, bundle, authority)
    }
    return written
}
