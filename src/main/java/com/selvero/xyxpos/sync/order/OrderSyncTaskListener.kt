package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreDeviceDirectory
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.MasterSlaveSyncListener
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.core.LanControlRequests
import com.selvero.xyxpos.sync.model.SyncMessage
import com.selvero.xyxpos.sync.model.SyncPayloadType
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.pickup.PickupSyncLambda
import com.selvero.xyxpos.sync.task.SyncDataTaskCodec
import com.selvero.xyxpos.sync.task.SyncDataTaskMessage
import com.selvero.xyxpos.sync.task.SyncDataTaskMessageKind
import kotlin.coroutines.Continuation
import kotlin.coroutines.startCoroutine
import kotlinx.coroutines.launch

/**
 * The listener OrderSyncTaskService binds to its MasterSlaveSyncManager. An incoming message is
 * routed by its payload: a "pos_control_v1:" command to LanControlRequests, a data-task body
 * (taskKind META/CHUNK/COMPLETE/RESULT) to the task receiver, every other DATA payload to the
 * BusinessMessageManager. "switch_master_v3:" commands are handled by the manager itself.
 */
internal class OrderSyncTaskListener(
    private val manager: MasterSlaveSyncManager,
) : MasterSlaveSyncListener(manager) {

    override fun onPeerDiscovered(peer: SyncPeer) {
        val context = OrderSyncTaskService.controlRequestContext(manager) ?: return
        OrderSyncTaskService.scheduleConfirmedPeerSynchronization(context, peer.profile.sn, false)
    }

    override fun onPeerShopObserved(localShopId: Long, peer: SyncPeer) {
        if (peer.profile.shopId == localShopId) return
        // The peer now belongs to another shop: its backend identity no longer applies here.
        val removed = synchronized(OrderSyncTaskService.peerBackendIdentityLock) {
            OrderSyncTaskService.peerBackendDeviceIdentityBySn.remove(peer.profile.sn)
        }
        if (removed != null && OrderSyncTaskService.syncManager === manager) {
            CoreDeviceDirectory.notifyChanged()
        }
    }

    override fun schedulePeerCredentialRepair(context: DeviceControlRequestContext, peerSn: String) {
        OrderSyncTaskService.scope.launch {
            try {
                context.requireCurrent()
                OrderSyncTaskService
                    .sendShopSyncCredentialsToPeer(context, peerSn)
                    ?.takeIf { result -> peerSn !in result.successSns }
                    ?.let { CoreLogger.w(TAG, "补发通信凭据未送达 shopId=${context.token.shopId} target=$peerSn result=$it") }
            } catch (exception: Exception) {
                CoreLogger.e(TAG, "补发通信凭据失败 shopId=${context.token.shopId} target=$peerSn", exception)
            }
        }
    }

    override fun prepareMessageDelivery(message: SyncMessage): MessageDelivery {
        // The shop binding the message arrived under; delivery happens only while it and this
        // manager are still the service's current ones.
        val token = ShopDataScope.captureToken()
        val validate = {
            OrderSyncTaskService.requireMembershipRuntime(manager, token)
        }
        validate()
        return MessageDelivery(validate) { deliver(message, token, validate) }
    }

    private fun deliver(message: SyncMessage, token: ShopDataScopeToken, validate: () -> Unit) {
        val payload = message.payload
        when (payload.type) {
            SyncPayloadType.COMMAND -> {
                if (!payload.body.startsWith("$CONTROL_MARKER:")) return
                // receive completes a reply only while the context it is called in is still
                // active, which it checks after this delivery has returned: it runs in the
                // service scope's own context (its job lives as long as the service), not in a
                // job of its own that ends with the delivery.
                suspend {
                    LanControlRequests.receive(manager, message, { source, action, body ->
                        val context = OrderSyncTaskService.requireControlRequestContext(manager, token)
                        // The shop business commands replicas relay are served by the sync
                        // service itself; every other action goes to the installed handler.
                        if (action in MasterBusinessControlActions.actions) {
                            return@receive MasterBusinessControlActions.handle(source, action, body, context)
                        }
                        val handler = checkNotNull(OrderSyncTaskService.deviceControlRequestHandler) {
                            "DEVICE_CONTROL_HANDLER_MISSING action=$action"
                        }
                        handler(source, action, body, context)
                    }, validate)
                }.startCoroutine(Continuation(OrderSyncTaskService.scope.coroutineContext) { result ->
                    result.exceptionOrNull()?.let { exception ->
                        CoreLogger.e(TAG, "管理请求接收失败 source=${message.fromSn} body=${payload.body}", exception)
                    }
                })
            }

            SyncPayloadType.DATA -> {
                val task = try {
                    SyncDataTaskCodec.decodeMessage(payload.body)
                } catch (exception: IllegalArgumentException) {
                    CoreLogger.e(TAG, "任务消息解析失败 source=${message.fromSn} body=${payload.body}", exception)
                    return
                }
                if (task != null) {
                    receiveTask(message, token, task)
                } else {
                    OrderSyncTaskService.businessMessageManager.handleIncoming(message, null)
                }
            }

            else -> Unit
        }
    }

    private fun receiveTask(message: SyncMessage, token: ShopDataScopeToken, task: SyncDataTaskMessage) {
        val receiver = OrderSyncTaskService.taskReceiver
        try {
            when (task.kind) {
                SyncDataTaskMessageKind.META -> synchronized(receiver) {
                    receiver.onStart(
                        requireNotNull(task.meta),
                        OrderSyncTaskService.incomingTaskSessionScope(message, token)
                    )
                }

                SyncDataTaskMessageKind.CHUNK -> synchronized(receiver) {
                    receiver.onChunk(
                        requireNotNull(task.chunk),
                        OrderSyncTaskService.incomingTaskSessionScope(message, token)
                    )
                }

                SyncDataTaskMessageKind.COMPLETE -> {
                    val complete = requireNotNull(task.complete)
                    OrderSyncTaskService.scope.launch {
                        try {
                            OrderSyncTaskService.handleTaskCompleteWithinTrace(manager, token, message, complete)
                        } catch (exception: Exception) {
                            CoreLogger.e(TAG, "任务完成处理失败 source=${message.fromSn} taskId=${complete.taskId}", exception)
                        }
                    }
                }

                SyncDataTaskMessageKind.RESULT -> {
                    val result = requireNotNull(task.result)
                    if (PickupSyncLambda(result, 20, message).invoke() != true) {
                        CoreLogger.w(TAG, "任务结果未匹配 source=${message.fromSn} taskId=${result.taskId}")
                    }
                }
            }
        } catch (exception: Exception) {
            CoreLogger.e(TAG, "任务消息处理失败 source=${message.fromSn} kind=${task.kind}", exception)
        }
    }

    private companion object {
        const val TAG = "OrderSyncTaskService"
        const val CONTROL_MARKER = "pos_control_v1"
    }
}
