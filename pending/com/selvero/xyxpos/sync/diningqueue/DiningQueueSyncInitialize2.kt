package com.selvero.xyxpos.sync.diningqueue

import com.selvero.xyxpos.sync.pickup.read
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.order.BackendOrderRecoverySource
import com.selvero.xyxpos.core.data.order.MasterBusinessHandoffIdentity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreLocalDeviceRuntimeInfo
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.ordersystem.PosApplication
import com.selvero.xyxpos.ordersystem.device.DeviceBindingStore
import com.selvero.xyxpos.ordersystem.device.DeviceLocalUploadManager
import com.selvero.xyxpos.ordersystem.device.`DeviceUnbindUploader$flush$6`
import com.selvero.xyxpos.ordersystem.device.toDeviceRemoteInfo
import com.selvero.xyxpos.sync.DeviceRoleCoordinatorService
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageHandler
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.order.OrderApprovalPublicationCoordinator
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.payment.OrderPaymentSessionLeaseState
import com.selvero.xyxpos.sync.payment.OrderPaymentSessionReleaseQueue
import androidx.compose.foundation.relocation.BringIntoViewResponderNode
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.node.NodeCoordinator
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive
import com.selvero.xyxpos.core.data.db.CoreKeyValueDao
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.DeskOpeningCommand
import com.selvero.xyxpos.core.data.order.DeskOpeningRejectedException
import com.selvero.xyxpos.core.diningqueue.DiningQueueConfigManager
import com.selvero.xyxpos.core.diningqueue.DiningQueueRepository
import com.selvero.xyxpos.core.diningqueue.DiningQueueTicket
import com.selvero.xyxpos.core.diningqueue.DiningQueueView
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.sync.message.BusinessMessageManager
import com.selvero.xyxpos.sync.model.SyncDeviceType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * DiningQueueSync's message handler (the first commit's DiningQueueSync.InitializeHandler), which
 * PosApplication registers for DINING_QUEUE_CHANGED (classId 0) and DEVICE_LIST_CHANGED (classId 1).
 * The classId picks the branch. 0 applies a leader's continuous sync event, and any other
 * value handles a device announcement with provider taken as the PosApplication.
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
                // The event is only read and written when this runs, so the latest record is
                // read and its successor inserted inside the same transaction below.
                val applyEvent = {
                    val current = database.syncTaskRecordDao().getLatest()
                    val next = DeviceRoleCoordinatorService.applyLeaderContinuousEventAsRepositoryTransaction(
                        current = current,
                        shopId = token.shopId,
                        leaderSn = fence.leaderSn,
                        eventBody = payload,
                        eventLeaderEpoch = fence.epoch,
                        eventSequence = sequence,
                        eventLeaseId = fence.leaseId
                    )
                    database.syncTaskRecordDao().insert(next)
                }
                CoreAppUpdateBusinessWork.track(
                    "shop-transaction token=$token database=${System.identityHashCode(database)}"
                ) {
                    // Leader authority is checked first, then the event is applied under the unchanged shop scope.
                    validate()
                    // The scope is checked again inside the transaction, so a shop change
                    // after validate() stops the write. getLatest and insert then work on the
                    // same transaction's view.
                    database.runInTransaction {
                        ShopDataScope.requireUnchanged(token)
                        applyEvent()
                    }
                }
            }
            else -> {
                val ctx = provider as PosApplication
                // With no token on the message, the scope current at handling time is used
                // instead.
                val shopScopeToken = message.receivedShopScopeToken
                    ?: ShopDataScope.captureToken()
                val from = message.sourceSn
                // Any parse failure yields null and the announcement is dropped. Cancellation
                // is rethrown so runCatching does not swallow coroutine cancellation.
                val remoteInfo = runCatching {
                    val payload = JSON.parseObject(message.body)
                    // The announcement must name its own sender. A mismatch is logged and the
                    // existing discovery record is left as it is.
                    if (payload?.getString("sn") != from) {
                        CoreLogger.w(
                            "DeviceIdentity",
                            "设备公告不含匹配的节点身份，保留发现记录 source=$from body=${message.body}"
                        )
                        null
                    } else {
                        // Device fields may sit under "deviceInfo" or directly at the top
                        // level of the payload.
                        val deviceInfo = payload?.getJSONObject("deviceInfo") ?: payload
                        // "isLocal" only has to be present, since false is a valid value. A
                        // blank or missing sn discards the entry.
                        deviceInfo?.takeIf { value ->
                            value.getString("sn")?.isNotBlank() == true &&
                                value.containsKey("isLocal")
                        }?.toDeviceRemoteInfo()
                    }
                }.getOrElse { throwable ->
                    if (throwable is CancellationException) throw throwable
                    null
                }
                if (remoteInfo == null) {
                    return
                }
                // Only devices in the token's shop that describe the sending device itself are
                // applied.
                val externallyUsable = remoteInfo.deptId == shopScopeToken.shopId &&
                    remoteInfo.sn == from
                if (!externallyUsable) {
                    return
                }
                ShopDataScope.withUnchanged(shopScopeToken) {
                    DeviceBindingStore.syncLocalDeviceFromRemoteDiscovery(ctx, remoteInfo)
                }
                // Local devices are upserted and queued for upload. Any other announced device
                // is removed from the local list by sn.
                if (remoteInfo.isLocal) {
                    DeviceBindingStore.upsertLocalDevice(ctx, remoteInfo)
                    DeviceLocalUploadManager.schedulePendingLocalDeviceUpload(ctx)
                } else {
                    DeviceBindingStore.removeLocalDevice(ctx, remoteInfo.sn)
                }
            }
        }
    }

    /**
     * Each constructor fixes classId and the order of first, second and third. invoke() casts
     * them back in that same order, so the two must change together. For example, classId 4
     * stores the block as third and classId 6 stores the manager first.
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

        constructor(
            node: BringIntoViewResponderNode,
            coordinator: NodeCoordinator,
            localRect: () -> Rect?
        ) : this(1, node, coordinator, localRect)

        constructor(
            callerContext: CoroutineContext,
            identity: MasterBusinessHandoffIdentity,
            publishDelta: () -> Unit
        ) : this(2, callerContext, identity, publishDelta)

        constructor(
            callerContext: CoroutineContext,
            token: ShopDataScopeToken,
            info: CoreLocalDeviceRuntimeInfo
        ) : this(3, callerContext, token, info)

        constructor(
            block: () -> Unit,
            manager: MasterSlaveSyncManager,
            fence: SyncLeaderFenceToken
        ) : this(4, manager, fence, block)

        constructor(
            callerContext: CoroutineContext,
            source: BackendOrderRecoverySource,
            token: ShopDataScopeToken
        ) : this(5, callerContext, source, token)

        constructor(
            callerContext: CoroutineContext,
            manager: MasterSlaveSyncManager,
            token: ShopDataScopeToken
        ) : this(6, manager, callerContext, token)

        constructor(
            token: ShopDataScopeToken,
            state: OrderPaymentSessionLeaseState,
            authority: GoodsInventoryWriteAuthority
        ) : this(7, token, state, authority)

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

                // This is the only case that returns a computed value. All other cases return
                // Unit.
                1 -> return BringIntoViewResponderNode.`_access$bringIntoView$localRect`(
                    first as BringIntoViewResponderNode,
                    second as NodeCoordinator,
                    third as () -> Rect?
                )

                2 -> {
                    val callerContext = first as CoroutineContext
                    val identity = second as MasterBusinessHandoffIdentity
                    val publishDelta = third as () -> Unit
                    // Stops on caller cancellation before the scope check and the publish.
                    callerContext.ensureActive()
                    ShopDataScope.requireUnchanged(identity.token)
                    publishDelta()
                    return Unit
                }

                3 -> {
                    `DeviceUnbindUploader$flush$6`.`invokeSuspend$lambda$0$validate`(
                        first as CoroutineContext,
                        second as ShopDataScopeToken,
                        third as CoreLocalDeviceRuntimeInfo
                    )
                    return Unit
                }

                4 -> {
                    MasterSlaveSyncManager.`publishMasterSwitch$validate`(
                        third as () -> Unit,
                        first as MasterSlaveSyncManager,
                        second as SyncLeaderFenceToken
                    )
                    return Unit
                }

                5 -> {
                    OrderApprovalPublicationCoordinator.`publish$validateSource`(
                        first as CoroutineContext,
                        second as BackendOrderRecoverySource,
                        third as ShopDataScopeToken
                    )
                    return Unit
                }

                6 -> {
                    val callerContext = second as CoroutineContext
                    val manager = first as MasterSlaveSyncManager
                    val token = third as ShopDataScopeToken
                    // Stops on caller cancellation before checking membership.
                    callerContext.ensureActive()
                    OrderSyncTaskService.requireMembershipRuntime(manager, token)
                    return Unit
                }

                else -> {
                    // Reached for classId 7 and for any value not matched above.
                    OrderPaymentSessionReleaseQueue.`persistIfNewer$requireMaster`(
                        first as ShopDataScopeToken,
                        second as OrderPaymentSessionLeaseState,
                        third as GoodsInventoryWriteAuthority
                    )
                    return Unit
                }
            }
        }
    }
}
