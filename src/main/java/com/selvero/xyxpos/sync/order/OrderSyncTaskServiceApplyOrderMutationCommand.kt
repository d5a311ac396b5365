/*
 * Applies an order mutation command on the master and sends the committed result back to the
 * device it came from. The command is checked for cancellation, the caller's own check and the
 * shop scope. A NodeChain is then built from the control request context and the latest role
 * decision, and the content is decoded. The commit runs inside
 * MasterDataVersionStore.withIncomingVersion, and OrderMutationCommandTask does the actual work.
 * When the sender is another device, compensateCommittedOrderMutation prepares and sends the
 * snapshot of each order the commit touched, and schedules a retry when a retryable send fails.
 * The three-part check is the same sequence each time and also lives in the validate object.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderCommittedSnapshotCapture
import com.selvero.xyxpos.core.data.order.OrderMutationCommitResult
import com.selvero.xyxpos.core.data.order.OrderSyncBundle
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.MasterDataVersionStore
import com.selvero.xyxpos.core.log.CoreFlowTrace
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncMessage

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Returns the result of the commit. Trace events mark decoding, the result being ready, and the
 * begin and end of the projection to the source device.
 */
internal suspend fun OrderSyncTaskService.applyOrderMutationCommand(
    db: CoreRoomDatabase,
    manager: MasterSlaveSyncManager,
    expectedShopToken: ShopDataScopeToken,
    content: String,
    commandTrace: CoreFlowTrace,
    sourceMessage: SyncMessage,
    execution: CoroutineContext,
    validateExecution: () -> Unit,
    syncInboxEventId: String,
    syncInboxLeaseReceivedAtMillis: Long
): OrderSyncTaskService.AppliedTaskResult {
    execution.ensureActive()
    validateExecution()
    // This scope check and the checks before it are repeated once the NodeChain is built, so a
    // cancellation or scope change in between stops the command before it is decoded.
    ShopDataScope.requireUnchanged(expectedShopToken)
    val requestContext = requireControlRequestContext(manager, expectedShopToken)
    // requireNotNull throws when the manager has no role decision yet, so no command is applied
    // before the role is known.
    val roleEpoch = requireNotNull(manager.latestRoleDecision)
    val orderService = NodeChain(db, requestContext, roleEpoch)
    execution.ensureActive()
    validateExecution()
    ShopDataScope.requireUnchanged(expectedShopToken)
    val decodedCommand = OrderMutationCodec.decode(content)
    // The local sn serves as the transaction id and is later compared with the message's fromSn to
    // tell whether the command came from another device.
    val transactionId = roleEpoch.localProfile.sn
    val request = decodedCommand.request
    commandTrace.event(
        "master.command_decoded",
        "commandId=${decodedCommand.commandId} orderId=${request.orderId} type=${request.type}"
    )
    val committedSnapshotCapture = OrderCommittedSnapshotCapture(db, expectedShopToken)
    // The lower of the two versions is used. For example, a message at version 12 carrying a
    // command at version 10 is applied as version 10.
    val effectiveVersion = minOf(
        sourceMessage.masterDataVersion,
        decodedCommand.masterDataVersion
    )
    // validateOrigin repeats the three-part check.
    val appliedResult = MasterDataVersionStore.withIncomingVersion(
        database = db,
        token = expectedShopToken,
        version = effectiveVersion,
        validateOrigin = {
            execution.ensureActive()
            validateExecution()
            ShopDataScope.requireUnchanged(expectedShopToken)
        },
        block = {
            commitOrderMutationCommand(
                expectedShopToken,
                decodedCommand,
                sourceMessage,
                commandTrace,
                manager,
                transactionId,
                syncInboxEventId,
                syncInboxLeaseReceivedAtMillis,
                committedSnapshotCapture,
                execution,
                validateExecution,
                db
            )
        }
    )
    commandTrace.event(
        "master.formal_result_ready",
        "receipt=${appliedResult.mutationCommit}"
    )
    commandTrace.event("master.source_projection.begin", "")
    // The command came from another device: bring it up to date with the committed result.
    if (sourceMessage.fromSn != transactionId) {
        // This runs only for commands from another device; a command from this master gets nothing
        // sent back. requireNotNull throws if the applied result carries no mutation commit.
        OrderSyncTaskService.compensateCommittedOrderMutation(
            storageContext = orderService,
            sourceNodeSn = sourceMessage.fromSn,
            command = decodedCommand,
            commit = requireNotNull(appliedResult.mutationCommit),
            notifyNewApproval = appliedResult.notifyNewApproval,
            snapshot = appliedResult.committedSnapshot
        )
    }
    commandTrace.event("master.source_projection.end", "")
    return appliedResult
}

/** The check an order mutation command repeats before each step on the master: cancellation, the caller's own check, the shop scope. */
internal object OrderSyncTaskServiceApplyOrderMutationCommand {
    /**
     * The checks run in a fixed order, cancellation first, then the caller's check, then the shop
     * scope, and any of them stops the command by throwing.
     */
    fun validate(expectedShopToken: ShopDataScopeToken, execution: CoroutineContext, validateExecution: () -> Any?) {
        execution.ensureActive()
        validateExecution()
        ShopDataScope.requireUnchanged(expectedShopToken)
    }

    /** The same check under the name OrderUtilExecuteDeskOpening's kinds 12 and 13 call. */
    fun invokeSuspendValidate(expectedShopToken: ShopDataScopeToken, execution: CoroutineContext, validateExecution: () -> Any?) =
        validate(expectedShopToken, execution, validateExecution)
}

/** Commits the decoded command on this serving master, or answers it from its stored receipt (OrderMutationCommandTask). */
internal fun OrderSyncTaskService.commitOrderMutationCommand(
    expectedShopToken: ShopDataScopeToken,
    command: OrderMutationEnvelope,
    sourceMessage: SyncMessage,
    commandTrace: CoreFlowTrace,
    manager: MasterSlaveSyncManager,
    localSn: String,
    syncInboxEventId: String,
    syncInboxLeaseReceivedAtMillis: Long,
    committedSnapshotCapture: OrderCommittedSnapshotCapture,
    execution: CoroutineContext,
    validateExecution: () -> Unit,
    db: CoreRoomDatabase,
): OrderSyncTaskService.AppliedTaskResult = OrderMutationCommandTask(
    expectedShopToken, command, sourceMessage, commandTrace, manager, localSn,
    syncInboxEventId, syncInboxLeaseReceivedAtMillis, committedSnapshotCapture, execution, validateExecution, db,
).run()

/**
 * Brings the device a command came from up to date with what the master committed: the snapshot
 * of each order the commit touched goes into the order task outbox for that device and is sent
 * (what does not arrive, the order outbox recovery sends again). [notifyNewApproval] is the
 * applied result's flag, true only when this call committed: a command answered from its stored
 * receipt was sent on when it was first committed.
 */
internal suspend fun OrderSyncTaskService.compensateCommittedOrderMutation(
    storageContext: NodeChain,
    sourceNodeSn: String,
    command: OrderMutationEnvelope,
    commit: OrderMutationCommitResult,
    notifyNewApproval: Boolean,
    snapshot: OrderSyncBundle?,
) {
    // A false flag ends the call with nothing sent, so a result answered from its stored receipt
    // is not resent.
    if (!notifyNewApproval) return
    // The same validate is handed to prepareOrderSyncPlan, so the check is repeated while each
    // plan is prepared.
    storageContext.validate()
    val database = storageContext.database
    val token = storageContext.tail
    val manager = storageContext.context.manager
    // With no local config, nothing is sent back.
    val config = localConfig ?: return
    // The committed order comes first, followed by the affected ones, each handled only once. For
    // example, order 5 with affected [7, 5] is handled as 5, then 7.
    for (orderId in (listOf(commit.orderId) + commit.affectedOrderIds).distinct()) {
        try {
            val plan = withContext(Dispatchers.IO) {
                // The supplied snapshot is used only for the order whose id it matches; other
                // orders are loaded from the repository. If neither gives a bundle, or no plan
                // results, the order is skipped.
                val bundle = snapshot?.takeIf { it.order.id == orderId }
                    ?: LocalTableOrderRepository({ database }).loadOrderSyncBundle(orderId)
                bundle?.let {
                    prepareOrderSyncPlan(database, token, manager, config, orderId, listOf(sourceNodeSn), it, storageContext::validate)
                }
            } ?: continue
            val result = sendOrderByDeviceRole(database, manager, orderId, token, plan)
            // Only a send that did not complete and is marked retryable gets a prepared retry; any
            // other outcome is left as it is here.
            if (!result.completed && result.retryable) {
                schedulePreparedOrderRetry(database, plan, token)
            }
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            throw e
        } catch (e: Exception) {
            CoreLogger.e("OrderSyncTaskService", "订单命令结果回传失败 commandId=${command.commandId} orderId=$orderId source=$sourceNodeSn", e)
        }
    }
}
