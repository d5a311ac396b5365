package com.selvero.xyxpos.sync.diningqueue

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageHandler
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.order.OrderSyncTaskService

/**
 * DiningQueueSync's message handler (the first commit's DiningQueueSync.InitializeHandler), which
 * PosApplication registers for DINING_QUEUE_CHANGED (classId 0): it applies the leader's queue
 * change (DiningQueueSync.applyChangedMessage). The device announcement the first commit merged
 * here (classId 1) stands in DiningQueueSyncInitialize2SpareBranches (pending/).
 */
class DiningQueueSyncInitialize2(
    private val provider: Any?,
    private val classId: Int
) : BusinessMessageHandler {

    override suspend fun handle(message: BusinessMessage) {
        when (classId) {
            0 -> {
                val manager = message.receivedSyncManager
                    ?: throw IllegalArgumentException("Required value was null.")
                val database = message.receivedDatabase
                    ?: throw IllegalArgumentException("Required value was null.")
                val token = message.receivedShopScopeToken
                    ?: throw IllegalArgumentException("Required value was null.")
                val payload = JSON.parseObject(message.body)
                val fencePayload = payload.getJSONObject("fence")
                val fence = SyncLeaderFenceToken(
                    shopId = fencePayload.getLongValue("shopId"),
                    leaderSn = fencePayload.getString("leaderSn"),
                    epoch = fencePayload.getLongValue("epoch"),
                    leaseId = fencePayload.getString("leaseId")
                )
                val sequence = payload.getLongValue("sequence")
                // Rejects the event before any database work if the sequence is not positive,
                // if the relaying device differs from the source, or if the fence names
                // another shop than the scope token.
                require(
                    sequence > 0 &&
                        message.sourceSn == message.receivedFromSn &&
                        fence.shopId == token.shopId
                )

                // Only manager, fence and message are kept by this constructor, so the
                // receiver plays no part when validate() runs.
                @Suppress("UNCHECKED_CAST")
                val validate = InitializeLambda(provider as () -> Unit, manager, fence, message)
                // The change is only read and written when this runs, inside the transaction
                // below.
                val applyEvent = {
                    DiningQueueSync.applyChangedMessage(database, token, fence, sequence, payload)
                }
                CoreAppUpdateBusinessWork.track(
                    "shop-transaction token=$token database=${System.identityHashCode(database)}"
                ) {
                    // Leader authority is checked first, then the event is applied under the unchanged shop scope.
                    validate()
                    // The scope is checked again inside the transaction, so a shop change
                    // after validate() stops the write.
                    database.runInTransaction {
                        ShopDataScope.requireUnchanged(token)
                        applyEvent()
                    }
                }
            }
        }
    }


    /**
     * The leader-authority check of a received change (kind 0). Kinds 1-7 the first commit merged
     * here stand in DiningQueueSyncInitialize2SpareBranches.InitializeLambda (pending/).
     */
    class InitializeLambda(
        private val classId: Int,
        private val first: Any?,
        private val second: Any?,
        private val third: Any?
    ) : () -> Any? {

        constructor(
            receiver: () -> Unit,
            manager: MasterSlaveSyncManager,
            fence: SyncLeaderFenceToken,
            message: BusinessMessage
        ) : this(0, manager, fence, message)


        @Suppress("UNCHECKED_CAST")
        override fun invoke(): Any? {
            when (classId) {
                0 -> {
                    val manager = first as MasterSlaveSyncManager
                    val fence = second as SyncLeaderFenceToken
                    val message = third as BusinessMessage
                    // Fails unless the manager is the same instance currently held by
                    // OrderSyncTaskService.
                    check(OrderSyncTaskService.syncManager === manager)
                    manager.requireValidatedRoleCoordinatorAuthority(fence, message.sourceSn)
                    return Unit
                }
            }
            return Unit
        }
    }
}
