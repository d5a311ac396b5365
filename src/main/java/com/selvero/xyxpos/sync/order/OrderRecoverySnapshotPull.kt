package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BackendOrderRecoverySource
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderApproveQueueManager
import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.MasterDataVersionStore
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.order.OrderSyncCodec.toBundle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext
import org.json.JSONObject

/*
 * The pull of one order's snapshot from the serving master (recoverOrderSnapshot): the replica
 * asks over pos_control_v1 (ORDER_RECOVERY_SNAPSHOT with shopId, orderId and the reason), the
 * master answers with the order's signed snapshot in the order task's form (found=false when it
 * has no such order), cut by OrderRecoveryTransfer into chunks the replica fetches one by one
 * (ORDER_RECOVERY_CHUNK), and the replica writes it as it writes a replicated order task.
 */

private const val TAG = "OrderRecoverySnapshot"

/** pos_control_v1 action: the master offers one order's snapshot. */
internal const val ORDER_RECOVERY_SNAPSHOT = "ORDER_RECOVERY_SNAPSHOT"

/** pos_control_v1 action: one chunk of an offered order snapshot. */
internal const val ORDER_RECOVERY_CHUNK = "ORDER_RECOVERY_CHUNK"

/** The snapshots a master offers belong to the requesting device and shop alone. */
private fun orderRecoveryScope(sourceSn: String, token: ShopDataScopeToken): String =
    "$sourceSn:${token.shopId}"

/**
 * A replica pulls the serving master's snapshot of [orderId] and writes it (the reason is
 * [source]). True when the snapshot was written; false when this device is the master itself, the
 * master has no such order, or the stored order is newer than the master's snapshot. Fails when
 * the request goes stale or the master changes meanwhile.
 */
internal suspend fun OrderSyncTaskService.recoverOrderSnapshot(
    database: CoreRoomDatabase,
    orderId: Long,
    context: DeviceControlRequestContext,
    source: String,
): Boolean {
    require(orderId > 0L) { "订单快照恢复缺少订单 source=$source" }
    val token = context.token
    val manager = context.manager
    val fence = context.readMasterFence() ?: throw IllegalStateException("MASTER_UNAVAILABLE")
    // The master's own copy is the authoritative one.
    if (fence.leaderSn == currentLocalSn()) return false
    val masterSn = fence.leaderSn
    val offered = requestDeviceControl(
        masterSn,
        ORDER_RECOVERY_SNAPSHOT,
        JSONObject().put("shopId", token.shopId).put("orderId", orderId).put("source", source),
        context,
    )
    require(offered.getLong("orderId") == orderId) { "订单快照恢复响应订单不一致 orderId=$orderId" }
    val response = OrderRecoveryTransfer.collect(offered) { request ->
        requestDeviceControl(masterSn, ORDER_RECOVERY_CHUNK, request, context)
    }
    context.requireCurrent(fence)
    if (!response.getBoolean("found")) {
        CoreLogger.i(TAG, "主机无此订单 orderId=$orderId source=$source master=$masterSn")
        return false
    }
    val content = response.getString("snapshot")
    val envelope = OrderSyncCodec.decode(content)
    OrderSyncCodec.requireCommandId(content, envelope)
    require(envelope.taskType == ORDER_SYNC_TASK_TYPE && envelope.sourceSn == masterSn) {
        "订单快照来源不一致 master=$masterSn envelope=${envelope.sourceSn}"
    }
    val envelopeFence = SyncLeaderFenceToken(token.shopId, envelope.leaderEpoch, envelope.leaderSn, envelope.leaderLeaseId)
    val authority = manager.requireValidatedRoleCoordinatorAuthority(envelopeFence, masterSn)
    val bundle = envelope.toBundle()
    require(bundle.order.id == orderId) { "订单快照订单不一致 orderId=$orderId" }
    val applied = withContext(Dispatchers.IO) {
        applyReplicatedOrderBundle(database, token, bundle, authority) {
            context.requireCurrent(fence)
            manager.requireValidatedRoleCoordinatorAuthority(envelopeFence, masterSn)
        }
    }
    if (applied) {
        OrderSyncBridge.notifyRemoteOrderImported(orderId, token.shopId)
    }
    CoreLogger.i(TAG, "订单快照恢复完成 orderId=$orderId source=$source master=$masterSn applied=$applied")
    return applied
}

/**
 * ORDER_RECOVERY_SNAPSHOT on the serving master: the stored order's snapshot, signed with this
 * master's fence, offered in chunks to the device [sourceSn] that asked.
 */
internal suspend fun OrderSyncTaskService.serveOrderRecoverySnapshot(
    sourceSn: String,
    body: JSONObject,
    context: DeviceControlRequestContext,
): JSONObject {
    val token = context.token
    val fence = context.readMasterFence() ?: throw IllegalStateException("MASTER_UNAVAILABLE")
    val config = checkNotNull(localConfig) { "MASTER_UNAVAILABLE" }
    check(fence.leaderSn == config.sn) { "ONLY_MASTER_CAN_SERVE_ORDER_RECOVERY" }
    require(body.getLong("shopId") == token.shopId) { "订单快照恢复请求门店不匹配" }
    val orderId = body.getLong("orderId")
    require(orderId > 0L) { "订单快照恢复请求缺少订单" }
    val database = CoreDatabaseManager.getDatabase()
    val response = withContext(Dispatchers.IO) {
        ShopDataScope.requireUnchanged(token)
        val bundle = LocalTableOrderRepository({ database }).loadOrderSyncBundle(orderId)
        context.requireCurrent(fence)
        val reply = JSONObject().put("orderId", orderId).put("found", bundle != null)
        if (bundle != null) {
            val envelope = OrderSyncCodec.buildEnvelope(
                bundle,
                config.sn,
                config.displayName,
                bundle.order.updateTime.orEmpty(),
                MasterDataVersionStore.requestVersion(database, token),
                fence,
            )
            reply.put("snapshot", OrderSyncCodec.encode(envelope))
        }
        reply
    }
    CoreLogger.i(
        TAG,
        "主机提供订单快照 orderId=$orderId source=$sourceSn reason=${body.optString("source")} found=${response.getBoolean("found")}"
    )
    OrderRecoveryTransfer.offer(response, orderRecoveryScope(sourceSn, token))
    context.requireCurrent(fence)
    return response
}

/** ORDER_RECOVERY_CHUNK on the serving master: one chunk of a snapshot offered to [sourceSn]. */
internal fun serveOrderRecoveryChunk(
    sourceSn: String,
    body: JSONObject,
    context: DeviceControlRequestContext,
): JSONObject {
    context.requireCurrent()
    return OrderRecoveryTransfer.chunk(body, orderRecoveryScope(sourceSn, context.token))
}

/**
 * The terminal status of [orderId] on a device that reaches the backend itself: the order is
 * re-checked against the backend through [recoverySource] (as the terminal-state sweep does) and
 * the terminal status then stored is answered, or VOID when only the order's void confirmation
 * remains, or null.
 */
internal suspend fun OrderSyncTaskService.refreshTerminalOnMaster(
    database: CoreRoomDatabase,
    orderId: Long,
    recoverySource: BackendOrderRecoverySource,
): OrderLifecycleStatus? {
    val token = recoverySource.identity.token
    val executionSource = recoverySource.forExecution(currentCoroutineContext())
    OrderApproveQueueManager.refreshBackendOrderFacts(database, orderId, executionSource, false, false)
    executionSource.requireCurrent()
    val status = database.orderInfoDao().getByIdForShop(orderId, token.shopId)
        ?.orderStatus
        ?.let(OrderLifecycleStatus::requireFromStorageValue)
        ?.takeIf { it in OrderLifecycleStatus.terminalStatuses }
    return status ?: run {
        ShopDataScope.requireUnchanged(token.shopId)
        OrderLifecycleStatus.VOID.takeIf {
            database.coreKeyValueDao().getByKey("order_void_confirmed:${token.shopId}:$orderId") != null
        }
    }
}
