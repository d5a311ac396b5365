/*
 * The master's side of one order mutation command sent by a replica. run() checks that the
 * envelope agrees with the message that carried it and with the request's shop scope, validates
 * the envelope's leader fence, and confirms that this device is the host leading the shop. It then
 * looks up a stored receipt for the command id and commits the command only when there is none.
 * Each failed check throws, and the commit is never reached after a failure.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthorityRegistry
import com.selvero.xyxpos.core.data.order.OrderCommittedSnapshotCapture
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderMutationCommitContext
import com.selvero.xyxpos.core.data.order.OrderMutationCommitResult
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreErrorLogStore
import com.selvero.xyxpos.core.log.CoreFlowTrace
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.LanSyncTransportTask
import com.selvero.xyxpos.sync.core.SyncLeaderFenceRejectedException
import com.selvero.xyxpos.sync.core.SyncLeaderFenceRejection
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.model.SyncMessage
import kotlin.coroutines.CoroutineContext

/**
 * Each constructor value is fixed for the call to run(). context and guard feed every repeated
 * validation, and commitLabel and commitStamp pass into the commit context unchanged.
 */
internal class OrderMutationCommandTask(
    private val requestToken: ShopDataScopeToken,
    private val envelope: OrderMutationEnvelope,
    private val message: SyncMessage,
    private val trace: CoreFlowTrace,
    private val manager: MasterSlaveSyncManager,
    private val localSn: String,
    private val commitLabel: String,
    private val commitStamp: Long,
    private val snapshotCapture: OrderCommittedSnapshotCapture,
    private val context: CoroutineContext,
    private val guard: () -> Any?,
    private val database: CoreRoomDatabase
) {

    /**
     * Returns the commit result, whether this call committed it, and the captured snapshot. Throws
     * IllegalArgumentException on inconsistent input and SyncLeaderFenceRejectedException when
     * this device may not apply the command.
     */
    fun run(): OrderSyncTaskService.AppliedTaskResult {
        OrderSyncTaskServiceApplyOrderMutationCommand.validate(requestToken, context, guard)
        ShopDataScope.requireUnchanged(requestToken)
        val shopId = envelope.shopId
        // All three shop ids must agree. For example, an envelope for shop 7 that arrives in a
        // message for shop 8 is refused.
        if (shopId != message.shopId || shopId != requestToken.shopId) {
            throw IllegalArgumentException("\u8ba2\u5355\u547d\u4ee4\u5e97\u94fa\u4e0d\u4e00\u81f4")
        }
        // Only the device named as the envelope's source may deliver it.
        if (envelope.sourceSn != message.fromSn) {
            throw IllegalArgumentException("\u8ba2\u5355\u547d\u4ee4\u6765\u6e90\u8282\u70b9\u4e0d\u4e00\u81f4")
        }
        val request = envelope.request
        // Zero and negative order ids are refused before any fence work.
        if (request.orderId <= 0L) {
            throw IllegalArgumentException("\u8ba2\u5355\u547d\u4ee4\u7f3a\u5c11\u6709\u6548\u8ba2\u5355 ID")
        }
        for (item in request.items) {
            // Each item is cast to OrderGoodsItemEntity, so any other type fails here. A null
            // deptId is accepted, and any other deptId must equal the request's shop.
            val deptId = (item as OrderGoodsItemEntity).deptId
            if (deptId != null && deptId != requestToken.shopId) {
                throw IllegalArgumentException("\u8ba2\u5355\u83dc\u54c1\u4e0d\u5c5e\u4e8e\u5f53\u524d\u5e97\u94fa")
            }
        }
        // Package items follow the same rule as goods items.
        for (packageItem in envelope.request.packageItems) {
            val deptId = (packageItem as OrderPackageItemEntity).deptId
            if (deptId != null && deptId != requestToken.shopId) {
                throw IllegalArgumentException("\u8ba2\u5355\u5957\u9910\u4e0d\u5c5e\u4e8e\u5f53\u524d\u5e97\u94fa")
            }
        }
        // The fence is rebuilt from the expected-leader fields the replica signed into the
        // envelope, so it names the leader the replica believed it was addressing.
        val fenceToken = SyncLeaderFenceToken(
            envelope.shopId,
            envelope.expectedLeaderEpoch,
            envelope.expectedLeaderSn,
            envelope.expectedLeaderLeaseId
        )
        trace.event("master.authority_check.begin", "commandId=" + envelope.commandId)
        // The validated authority returned here is compared below with the registry's and the
        // local one.
        val servingMaster = manager.requireValidatedTransactionFenceAuthority(fenceToken, message.fromSn)

        // Only the local host that currently leads this shop may apply the command.
        val latestRoleDecision = manager.latestRoleDecision
        // A missing role decision, or any failed condition in the nested checks, falls through to
        // the SOURCE_NOT_LEADER_EDGE rejection at the end.
        if (latestRoleDecision != null) {
            val localProfile = latestRoleDecision.localProfile
            if (localProfile.shopId == requestToken.shopId && localProfile.sn == localSn &&
                latestRoleDecision.localProfile.isHost == true
            ) {
                val coordinatorToken = manager.currentRoleCoordinatorToken()
                // The coordinator token must name this device as leader of the request's shop, not
                // merely report a host role.
                if (coordinatorToken != null && coordinatorToken.shopId == requestToken.shopId &&
                    coordinatorToken.leaderSn == localSn
                ) {
                    val registeredAuthority = GoodsInventoryWriteAuthorityRegistry.currentAuthority(requestToken.shopId)
                    // A host with no local transaction fence authority is treated as an
                    // unavailable master.
                    val localAuthority = manager.currentLocalTransactionFenceAuthority()
                        ?: throw SyncLeaderFenceRejectedException(SyncLeaderFenceRejection.MASTER_UNAVAILABLE)
                    // The validated authority must equal both the inventory write registry's
                    // authority and the local one, and it must name this device as leader.
                    if (servingMaster != registeredAuthority || servingMaster != localAuthority ||
                        servingMaster.leaderSn != localSn
                    ) {
                        throw IllegalArgumentException("\u8ba2\u5355\u547d\u4ee4\u4e8b\u52a1 fence \u4e0e\u8fd0\u8f93 fence \u4e0d\u4e00\u81f4")
                    }
                    trace.event("master.authority_check.end", "commandId=" + envelope.commandId)
                    val mutationRequest = envelope.request
                    // The commit context carries the validation lambda, so the commit can repeat
                    // the request, scope and guard checks inside its own work.
                    val commitContext = OrderMutationCommitContext(
                        envelope.commandId,
                        envelope.sourceSn,
                        envelope.requestFingerprint,
                        mutationRequest.type,
                        mutationRequest.orderId,
                        mutationRequest.deskId,
                        mutationRequest.baseOrderRevision,
                        mutationRequest.expectedDeskRecordId,
                        servingMaster,
                        commitLabel,
                        commitStamp,
                        { OrderSyncTaskServiceApplyOrderMutationCommand.validate(requestToken, context, guard) },
                        mutationRequest.processOperatorId,
                        mutationRequest.processOperatorName,
                        OrderMutationCodec.encode(envelope)
                    )
                    // The cast allows null. A non-null receipt means this command id was already
                    // committed, and that stored answer is returned again instead of committing
                    // twice.
                    val existingResult = CoreErrorLogStore.sync(
                        "master.receipt.lookup",
                        "commandId=" + envelope.commandId,
                        LanSyncTransportTask(database, requestToken, requestToken, commitContext, 24)
                    ) as OrderMutationCommitResult?
                    val commitResult: OrderMutationCommitResult
                    if (existingResult == null) {
                        val commitTask = LanSyncTransportTask(database, envelope, commitContext, requestToken, 25)
                        // Expose the snapshot capture to the commit, then restore whatever was active before.
                        val current = OrderCommittedSnapshotCapture.current
                        // The previous value is kept so that a nested or earlier capture is not
                        // lost once this commit finishes.
                        val previousCapture = current.get()
                        current.set(snapshotCapture)
                        val committed = try {
                            // The commit runs while snapshotCapture is installed, so it can hand
                            // its snapshot to that capture.
                            commitTask.invoke()
                        } finally {
                            // In the finally block, the slot is cleared when nothing was active
                            // before and otherwise restored, even if the commit throws.
                            if (previousCapture == null) {
                                current.remove()
                            } else {
                                current.set(previousCapture)
                            }
                        }
                        commitResult = committed as OrderMutationCommitResult
                    } else {
                        // A repeated command reuses the stored receipt, and no snapshot is
                        // captured for it here.
                        commitResult = existingResult
                    }
                    // The flag is true only when this call performed the commit. It is false when
                    // a stored receipt was returned. The commit hands its snapshot to the capture
                    // as its seed.
                    return OrderSyncTaskService.AppliedTaskResult(
                        commitResult,
                        existingResult == null,
                        snapshotCapture.snapshot ?: snapshotCapture.seed
                    )
                }
            }
        }
        // Reached whenever this device is not the host currently leading the request's shop.
        throw SyncLeaderFenceRejectedException(SyncLeaderFenceRejection.SOURCE_NOT_LEADER_EDGE)
    }
}
