/*
 * Provides suspend helpers for sync recovery and maintenance. Most of them delegate to
 * OrderSyncTaskService after confirming that the shop scope token, role decision, leader fence or
 * control request context they were started under still holds. Image warming downloads a URL into
 * Glide's cache unless it already resolves to a local transferred file. The heartbeat path updates
 * the peer's miss count in the shared DeviceHeartbeatTracker under its lock, marks the peer
 * offline once enough misses accrue, and otherwise dispatches a DEVICE_HEARTBEAT message to that
 * one peer.
 */
package com.selvero.xyxpos.sync.recovery

import com.selvero.xyxpos.sync.order.recoverAuditRequestOutboxGaps
import android.content.Context
import com.alibaba.fastjson.JSON
import com.bumptech.glide.Glide
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.handover.HandoverShiftOpenCoordinator
import com.selvero.xyxpos.core.data.handover.ShiftBusinessCommands
import com.selvero.xyxpos.core.data.handover.ShiftExecutionSession
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.MasterBusinessNetworkRequest
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosShiftSession
import com.selvero.xyxpos.core.data.staff.PosShiftSessionSnapshot
import com.selvero.xyxpos.core.device.CoreDeviceDirectory
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreRequestBodyFactory
import com.selvero.xyxpos.core.ui.image.CoreTransferredImages
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import com.selvero.xyxpos.sync.model.SyncMessage
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.model.SyncRoleDecision
import com.selvero.xyxpos.sync.order.OrderMutationEnvelope
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.order.handleTaskCompleteWithinTrace
import com.selvero.xyxpos.sync.order.RoleDataConvergenceObsoleteException
import com.selvero.xyxpos.sync.presence.DeviceHeartbeatProbeResult
import com.selvero.xyxpos.sync.presence.DeviceHeartbeatTracker
import com.selvero.xyxpos.sync.payment.OrderPaymentSessionReleaseQueue
import com.selvero.xyxpos.sync.task.SyncDataTaskComplete
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID
import java.util.concurrent.Callable
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * 原图后台缓存属于唯一 warmup 队列的临时活动。
 */
internal suspend fun warmImageCache(
    token: ShopDataScopeToken,
    url: String
) {
    // The scope token is checked here, before any download starts, and again once the file
    // arrives, so a shop change during the download also fails the call.
    ShopDataScope.requireUnchanged(token)
    // An image that already resolves to a File needs no download.
    if (CoreTransferredImages.resolve(url) is File) return

    val context = CoreDatabaseManager.applicationContext
        ?: throw IllegalStateException("CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)")
    val manager = Glide.get(context).requestManagerRetriever
        .get(context)
    // submit starts the download and returns a future. The finally clears it through the same
    // manager whether the wait succeeds, fails or is cancelled.
    val target = manager
        .downloadOnly()
        .load(url)
        .submit()
    try {
        // runInterruptible interrupts the blocking get when this coroutine is cancelled and
        // rethrows that as CancellationException.
        val file = runInterruptible { target.get() as File }
        ShopDataScope.requireUnchanged(token)
        // A missing or zero-length file throws IllegalStateException instead of logging success.
        check(file.isFile && file.length() > 0) {
            "图片缓存文件为空 url=$url"
        }
        CoreLogger.i(
            "DatabaseBootstrap",
            "原图后台缓存完成 shopId=${token.shopId} url=$url bytes=${file.length()}"
        )
    } finally {
        manager.clear(target)
    }
}

internal suspend fun reconcileManualRefresh(
    prepare: suspend () -> Unit,
    manager: MasterSlaveSyncManager,
    targetDeviceIds: List<String>,
    token: ShopDataScopeToken
) {
    // The reconcile uses the reason "manual_refresh" and a context obtained for this manager and
    // token only after prepare has finished.
    prepare()
    val context = OrderSyncTaskService.requireControlRequestContext(manager, token)
    OrderSyncTaskService.reconcileLatestBusinessDataSecurity(
        manager,
        targetDeviceIds,
        "manual_refresh",
        context
    )
}

internal suspend fun refreshKdsWorkRegistry(
    prepare: suspend () -> Unit,
    config: SyncLocalDeviceConfig?,
    context: Context,
    targetDeviceIds: List<String>
) {
    prepare()
    // A null config skips the refresh after prepare has run. The peer list comes from the current
    // syncManager, not a passed one, and keeps only peers whose SN is in targetDeviceIds; it is
    // empty when syncManager is null.
    config?.let {
        OrderSyncTaskService.refreshKdsWorkRegistry(context, it, OrderSyncTaskService.syncManager?.peers.orEmpty().filter { peer -> peer.profile.sn in targetDeviceIds })
    }
}

/**
 * 确认当前仍服务同一 shop/config/role，否则抛出 RoleDataConvergenceObsoleteException。
 */
internal suspend fun checkRoleConvergence(
    manager: MasterSlaveSyncManager,
    token: ShopDataScopeToken,
    config: SyncLocalDeviceConfig?,
    roleKey: String
) {
    // The empty IO hop is a suspension point: withContext throws CancellationException on return
    // if the job was cancelled meanwhile.
    withContext(Dispatchers.IO) {}
    coroutineContext.ensureActive()
    ShopDataScope.requireUnchanged(token)
    // A replaced manager or config, or a missing latest role decision, gives null, which never
    // equals the non-null roleKey, so each such case throws.
    val currentRoleKey = if (
        OrderSyncTaskService.syncManager !== manager ||
        OrderSyncTaskService.localConfig != config
    ) {
        null
    } else {
        manager.latestRoleDecision?.let { OrderSyncTaskService.roleDataConvergenceKey(it) }
    }
    if (currentRoleKey != roleKey) {
        throw RoleDataConvergenceObsoleteException(
            "发现维护运行态已变化 token=$token config=$config role=$roleKey"
        )
    }
}

internal suspend fun handleTaskComplete(
    manager: MasterSlaveSyncManager,
    token: ShopDataScopeToken,
    message: SyncMessage,
    complete: SyncDataTaskComplete
) {
    OrderSyncTaskService.handleTaskCompleteWithinTrace(
        manager,
        token,
        message,
        complete
    )
}

internal suspend fun runWithLeaderFence(
    block: suspend (DeviceControlRequestContext) -> Unit,
    requestContext: DeviceControlRequestContext,
    manager: MasterSlaveSyncManager,
    fence: SyncLeaderFenceToken
) {
    // The caller's context is captured now so the validation lambda tests the caller's job
    // wherever it is later invoked, together with the leader fence for this manager.
    val callerContext = coroutineContext
    block(
        requestContext.withExecutionValidation {
            callerContext.ensureActive()
            OrderSyncTaskService.requireLeaderFence(manager, fence)
        }
    )
}

internal suspend fun releaseDbWork(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    reason: String,
    requestContext: DeviceControlRequestContext
) {
    // Recovery gets a guard requiring the request context to be current, and a callback that
    // releases one order payment session for this token and database.
    OrderPaymentSessionReleaseQueue.recover(
        database,
        token,
        reason,
        { requestContext.requireCurrent() },
        { orderId, sessionId -> OrderSyncTaskService.releaseOrderPaymentSession(orderId, sessionId, token, database) }
    )
}

internal suspend fun recoverAuditGaps(
    database: CoreRoomDatabase,
    manager: MasterSlaveSyncManager,
    token: ShopDataScopeToken,
    decision: SyncRoleDecision
) {
    // The control request context is obtained on the caller's dispatcher; only the gap recovery
    // moves to IO.
    val context = OrderSyncTaskService.requireControlRequestContext(manager, token)
    withContext(Dispatchers.IO) {
        OrderSyncTaskService.recoverAuditRequestOutboxGaps(
            decision,
            database,
            context
        )
    }
}

internal suspend fun sendDeviceHeartbeat(
    requestContext: DeviceControlRequestContext,
    context: Context,
    peer: SyncPeer,
    authoritativeOnlineSns: Set<String>?
) {
    // The request context must be current before any tracker state changes.
    requestContext.requireCurrent()
    val manager = requestContext.manager
    val sn = peer.profile.sn
    // A random UUID string is never blank, so the zero-miss result is used only for a blank SN,
    // which leaves tracker state untouched.
    val heartbeatId = UUID.randomUUID().toString()
    val tracker = OrderSyncTaskService.deviceHeartbeatTracker
    // 记录本次探测的发送时间；距上次计数满 5 秒才累加一次未应答，连续 3 次判定离线
    val result = if (sn.isNotBlank() && heartbeatId.isNotBlank()) {
        synchronized(tracker.lock) {
            val parts = tracker.peerStates
            val state = parts.getOrPut(sn) { DeviceHeartbeatTracker.PeerHeartbeatState() }
            val now = tracker.clock()
            val lastMissCountedAtMillis = state.lastMissCountedAtMillis
            // Example: the first probe at t=0 only sets the mark, and a probe at 3000 counts
            // nothing. At 5000 misses become 1 and the mark moves to 5000. At 10000 they become 2,
            // and at 15000 they reach 3, which marks the peer offline.
            if (lastMissCountedAtMillis != null && now - lastMissCountedAtMillis >= 5000L) {
                state.consecutiveMisses++
                state.lastMissCountedAtMillis = now
            }
            if (state.lastMissCountedAtMillis == null) {
                state.lastMissCountedAtMillis = now
            }
            state.pendingHeartbeatSentAtMillis[heartbeatId] = now
            // Pending send times are capped at 4 by removing the map's first key in its iteration
            // order.
            while (state.pendingHeartbeatSentAtMillis.size > 4) {
                state.pendingHeartbeatSentAtMillis.remove(state.pendingHeartbeatSentAtMillis.keys.first())
            }
            val consecutiveMisses = state.consecutiveMisses
            DeviceHeartbeatProbeResult(consecutiveMisses, consecutiveMisses >= 3)
        }
    } else {
        DeviceHeartbeatProbeResult(0, false)
    }
    if (result.shouldMarkOffline) {
        OrderSyncTaskService.markPeerOffline(requestContext, context, sn, result.consecutiveMisses)
        // An offline-marked peer gets no heartbeat message.
        return
    }
    // Without a role decision or a known isHost value nothing is sent.
    val localProfile = manager.latestRoleDecision?.localProfile ?: return
    val isHost = localProfile.isHost ?: return
    val localInfo: JSONObject? = try {
        OrderSyncBridge.currentLocalDeviceInfoJson()
            .takeUnless { it.isBlank() }
            ?.let { JSONObject(it) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        null
    }
    // A non-positive id or negative memory becomes null. org.json put with a null value drops the
    // key, so those fields are omitted, as is a null directory revision. A null
    // replicaSnapshotSession, by contrast, is written as JSONObject.NULL.
    val backendDeviceId = localInfo?.optLong("id", 0L)?.takeIf { it > 0L }
    val remainingMemory = localInfo?.optLong("remainingMemory", -1L)?.takeIf { it >= 0L }
    val processStartedAtMillis = OrderSyncTaskService.processStartedAtMillis
    val replicaSnapshotSession = OrderSyncTaskService.replicaSnapshotSessionForMaster(requestContext, sn)
    val sentAtMillis = System.currentTimeMillis()
    val directoryRevision = if (localProfile.isHost == true) {
        CoreDeviceDirectory.heartbeatRevision?.invoke()
    } else {
        null
    }
    val payload = JSONObject()
        .put("heartbeatId", heartbeatId)
        .put("sn", localProfile.sn)
        .put("shopId", localProfile.shopId)
        .put("isHost", isHost)
        .put("deviceType", localProfile.deviceType.name)
        .put("roleRevision", localProfile.masterSinceMillis)
        .put("backendDeviceId", backendDeviceId)
        .put("remainingMemory", remainingMemory)
        .put("processStartedAtMillis", processStartedAtMillis)
        .put("sentAtMillis", sentAtMillis)
        .put("deviceDirectoryRevision", directoryRevision)
        .put("replicaSnapshotSession", replicaSnapshotSession ?: JSONObject.NULL)
    if (authoritativeOnlineSns != null) {
        // The 512 limit applies to the raw set, before blank entries are removed. The array is
        // then deduplicated and sorted, so its order does not depend on the set's.
        if (authoritativeOnlineSns.size > 512) {
            throw IllegalArgumentException("主机在线快照节点数超过上限")
        }
        val array = JSONArray()
        authoritativeOnlineSns
            .filterNot { it.isBlank() }
            .distinct()
            .sorted()
            .forEach { array.put(it) }
        payload.put("authoritativeOnlineSns", array)
    }
    // The message ID reuses heartbeatId, and the message targets only the probed peer's SN.
    val message = OrderSyncTaskService.businessMessageManager.buildMessage(
        BusinessMessageType.DEVICE_HEARTBEAT,
        body = payload.toString(),
        messageId = "device_heartbeat_$heartbeatId",
        targetSns = setOf(sn)
    )
    // Dispatch gets a context that also checks the caller's coroutine is still active.
    val callerContext = coroutineContext
    OrderSyncTaskService.businessMessageManager.dispatch(
        message,
        requestContext.token,
        requestContext.withExecutionValidation { callerContext.ensureActive() }
    )
}

internal suspend fun recoverServingRole(
    token: ShopDataScopeToken,
    roleKey: String,
    isCurrent: () -> Boolean,
    role: SyncRoleDecision
) {
    // The recovery key joins token and roleKey, and the only step is servingMaster. The guard
    // throws IllegalStateException once isCurrent returns false, and a failing step is logged with
    // its name.
    OrderSyncTaskService.servingRoleRecovery.recover(
        "$token|$roleKey",
        listOf("servingMaster" to suspend { OrderSyncTaskService.recoverServingMaster(role) }),
        { check(isCurrent()) { "服务角色已变化 role=${OrderSyncTaskService.roleDataConvergenceKey(role)}" } },
        { step, failure -> CoreLogger.e("OrderSyncTaskService", "服务主机恢复失败 step=$step token=$token", failure) }
    )
}
