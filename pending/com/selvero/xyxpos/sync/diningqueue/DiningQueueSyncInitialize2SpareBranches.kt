/*
 * Handles a device announcement message and also bundles several validation callbacks into one
 * callable class. The handler parses the message body as JSON and turns a matching device record
 * into remote device info. It updates DeviceBindingStore only after an identity check and a shop
 * check both pass: it first runs a discovery sync, then either upserts the device and schedules an
 * upload for a local device, or removes it by serial otherwise. InitializeLambda holds a numeric
 * kind and three untyped slots set by its constructors. Its invoke casts the slots back and calls
 * the check for that kind, so each constructor's slot order must match its branch in invoke.
 */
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
 * Spare branches of DiningQueueSyncInitialize2 as the first commit merged them: the device
 * announcement (DEVICE_LIST_CHANGED, classId 1) and InitializeLambda's kinds 1-7. Nothing in this
 * build constructs them (the application registers only classId 0 for DINING_QUEUE_CHANGED); they
 * name members of other product versions and library internals.
 */
class DiningQueueSyncInitialize2SpareBranches(
    private val provider: Any?,
    private val classId: Int
) : BusinessMessageHandler {

    /**
     * Any failure to parse or match ends the call quietly; only a coroutine cancellation escapes
     * from the parsing step.
     */
    override suspend fun handle(message: BusinessMessage) {
        // The when has only an else branch, so every classId, including 0, runs the device path
        // below.
        when (classId) {
            // classId 0 stands in DiningQueueSyncInitialize2.
            else -> {
                // provider must be a PosApplication; anything else throws ClassCastException
                // before the body is read.
                val ctx = provider as PosApplication
                // Prefers the token that came with the message and falls back to the current
                // scope, so the shop check below uses the shop the message was received under.
                val shopScopeToken = message.receivedShopScopeToken
                    ?: ShopDataScope.captureToken()
                val from = message.sourceSn
                val remoteInfo = runCatching {
                    val payload = JSON.parseObject(message.body)
                    // A missing payload yields a null sn here, so it counts as a mismatch whenever
                    // sourceSn is set; the warning keeps the source and raw body for tracing.
                    if (payload?.getString("sn") != from) {
                        CoreLogger.w(
                            "DeviceIdentity",
                            "设备公告不含匹配的节点身份，保留发现记录 source=$from body=${message.body}"
                        )
                        null
                    } else {
                        // Accepts both a nested deviceInfo object and a flat payload; the record
                        // is converted only if it has a non-blank sn and an isLocal key, even when
                        // that key's value is false.
                        val deviceInfo = payload?.getJSONObject("deviceInfo") ?: payload
                        deviceInfo?.takeIf { value ->
                            value.getString("sn")?.isNotBlank() == true &&
                                value.containsKey("isLocal")
                        }?.toDeviceRemoteInfo()
                    }
                }.getOrElse { throwable ->
                    if (throwable is CancellationException) throw throwable
                    // Parse errors become null just like a mismatch, but cancellation is rethrown
                    // so the coroutine stops instead of treating it as a bad body.
                    null
                }
                if (remoteInfo == null) {
                    return
                }
                // The sn is checked again because a nested deviceInfo can carry its own sn: a body
                // with sn A and deviceInfo sn B from source A passes the first check and is
                // dropped here. deptId must also equal the token's shopId.
                val externallyUsable = remoteInfo.deptId == shopScopeToken.shopId &&
                    remoteInfo.sn == from
                if (!externallyUsable) {
                    return
                }
                // Only the discovery sync runs inside withUnchanged for the token used in the shop
                // check; the local list updates below run after that block.
                ShopDataScope.withUnchanged(shopScopeToken) {
                    DeviceBindingStore.syncLocalDeviceFromRemoteDiscovery(ctx, remoteInfo)
                }
                // isLocal decides membership in the local device list: true adds or updates the
                // record and schedules its upload, false removes any entry with that sn.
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
     * A zero-argument callable whose work is picked by classId; the three slots are Any? and only
     * become typed again in invoke.
     */
    class InitializeLambda(
        private val classId: Int,
        private val first: Any?,
        private val second: Any?,
        private val third: Any?
    ) : () -> Any? {

        /**
         * Each secondary constructor fixes the kind and the slot order; the public primary
         * constructor accepts any combination, and a mismatch fails only at invoke with
         * ClassCastException.
         */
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

        /**
         * Stores manager, fence, block in that order, not the parameter order; branch 4 reads
         * block from the third slot and passes it first.
         */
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

        /**
         * Stores manager before the context; branch 6 reads them back swapped.
         */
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
                // kind 0 stands in DiningQueueSyncInitialize2.InitializeLambda.
                // This is the only case that returns a computed value. All other cases return
                // Unit.
                1 -> return BringIntoViewResponderNode.`_access$bringIntoView$localRect`(
                    first as BringIntoViewResponderNode,
                    second as NodeCoordinator,
                    third as () -> Rect?
                )

                // ensureActive throws if the caller's job is cancelled, and the scope check
                // follows, so publishDelta runs only after both return normally.
                2 -> {
                    val callerContext = first as CoroutineContext
                    val identity = second as MasterBusinessHandoffIdentity
                    val publishDelta = third as () -> Unit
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

                // Same order as branch 2: cancellation first, then the membership check for
                // manager and token.
                6 -> {
                    val callerContext = second as CoroutineContext
                    val manager = first as MasterSlaveSyncManager
                    val token = third as ShopDataScopeToken
                    callerContext.ensureActive()
                    OrderSyncTaskService.requireMembershipRuntime(manager, token)
                    return Unit
                }

                else -> {
                    // The else branch takes kind 7 and also any classId not matched above, such as
                    // 0, so a wrongly built instance reaches these casts.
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
