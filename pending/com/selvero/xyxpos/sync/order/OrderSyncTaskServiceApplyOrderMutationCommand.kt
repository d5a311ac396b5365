package com.selvero.xyxpos.sync.order

import androidx.compose.ui.node.NodeChain

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderCommittedSnapshotCapture
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.MasterDataVersionStore
import com.selvero.xyxpos.core.log.CoreFlowTrace
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncMessage

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.ensureActive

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
    // Cancellation, execution validity and shop scope are checked before building the service and
    // again before decoding.
    execution.ensureActive()
    validateExecution()
    ShopDataScope.requireUnchanged(expectedShopToken)
    val requestContext = requireControlRequestContext(manager, expectedShopToken)
    // Throws if the manager has no role decision yet.
    val roleEpoch = requireNotNull(manager.latestRoleDecision)
    val orderService = NodeChain(db, requestContext, roleEpoch)
    execution.ensureActive()
    validateExecution()
    ShopDataScope.requireUnchanged(expectedShopToken)
    val decodedCommand = OrderMutationCodec.decode(content)
    // The local sn serves as the transaction id and is compared with the sender below.
    val transactionId = roleEpoch.localProfile.sn
    val request = decodedCommand.request
    commandTrace.event(
        "master.command_decoded",
        "commandId=${decodedCommand.commandId} orderId=${request.orderId} type=${request.type}"
    )
    val committedSnapshotCapture = OrderCommittedSnapshotCapture(db, expectedShopToken)
    // The older of the two versions wins, e.g. message 12 and command 10 give 10.
    val effectiveVersion = minOf(
        sourceMessage.masterDataVersion,
        decodedCommand.masterDataVersion
    )
    // afterPersisted repeats the three checks once the version is stored.
    val appliedResult = MasterDataVersionStore.withIncomingVersion(
        context = db,
        expectedShopToken = expectedShopToken,
        version = effectiveVersion,
        afterPersisted = {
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
        // Throws if the commit produced no mutationCommit.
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
