@file:JvmName("AppMutatorMutexMutateWith2Kt")

package androidx.compose.foundation

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.member.MemberProfileRequestStore
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreDeviceOnlineStore
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.speech.SystemTtsSpeechPlayer
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.core.DeviceTypeChangeWait
import com.selvero.xyxpos.sync.core.DeviceTypeChangeWaitKey
import com.selvero.xyxpos.sync.model.SyncDeviceCapability
import com.selvero.xyxpos.sync.model.SyncRoleDecision
import com.selvero.xyxpos.sync.order.OrderSyncTaskService

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import retrofit2.SyncLocalConfigPrefs

/**
 * Mutate the state of this [MutatorMutex] in the context of a suspending [block] of code
 * that runs with [receiver] as its receiver.
 *
 * If a mutation with the same or a lower priority is currently running, it is cancelled.
 * If the current mutation has a higher priority, this call throws a [CancellationException].
 *
 * Note, however, that due to scheduling, the mutate call with higher priority may not execute
 * its [block] until the lower priority [block] has completed (either successfully or via a
 * CancellationException thrown from a checked cancellation point within the block).
 *
 * Calls to [mutateWith] are *NOT* reentrant.
 */
public suspend fun <T : Any?, R : Any?> MutatorMutex.mutateWith(
    receiver: R,
    priority: MutatePriority = MutatePriority.Default,
    block: suspend R.() -> T,
): T = coroutineScope {
    // coroutineScope always provides a Job, so the non-null assertion holds.
    val job = coroutineContext[Job]!!
    val mutator = MutatorMutex.Mutator(priority, job)
    currentMutator.tryMutateOrCancel(mutator)
    // The mutex makes this block wait until the cancelled block has actually left its own
    // withLock.
    mutex.withLock {
        try {
            block(receiver)
        } finally {
            // compareAndSet clears the slot only if this mutator still holds it, so a newer
            // mutator that already replaced it is not erased.
            currentMutator.compareAndSet(mutator, null)
        }
    }
}

internal fun AtomicReference<MutatorMutex.Mutator?>.tryMutateOrCancel(
    mutator: MutatorMutex.Mutator,
) {
    while (true) {
        val oldMutator = get()
        // An equal priority replaces the running mutation; only a strictly higher running priority
        // makes this call fail.
        if (oldMutator == null || mutator.priority >= oldMutator.priority) {
            // If another caller swapped the slot since get(), the CAS fails and the loop reads
            // again.
            if (compareAndSet(oldMutator, mutator)) {
                // Cancellation happens only after the swap succeeds, so only the displaced mutator
                // is cancelled.
                oldMutator?.job?.cancel(MutationInterruptedException(0, "Mutation interrupted"))
                return
            }
        } else {
            throw CancellationException("Current mutation had a higher priority")
        }
    }
}

internal suspend fun SystemTtsSpeechPlayer.cacheLoadingFailure(
    key: MemberProfileRequestStore.CacheKey,
    loading: MemberProfileRequestStore.Loading,
    error: Throwable,
): Boolean {
    playback.withLock {
        // Only drop the entry if it still belongs to this loading attempt.
        if (generation[key] === loading) {
            generation.remove(key)
        }
        // Returns false if the result was already completed.
        return loading.result.completeExceptionally(error)
    }
}

public suspend fun requestLocalDeviceTypeChange(
    context: DeviceControlRequestContext,
    manager: MasterSlaveSyncManager,
    body: String,
    shopScopeToken: ShopDataScopeToken,
): Boolean {
    currentCoroutineContext().ensureActive()
    context.requireCurrent()
    val decision = manager.latestRoleDecision ?: error("主机尚未就绪")
    val payload = JSON.parseObject(body)
    // A blank requestId is treated the same as a missing one.
    val requestId = payload.getString("requestId")?.takeIf { it.isNotBlank() }
        ?: error("设备用途请求缺少请求编号")
    val requestedShopId = payload.getLong("shopId")
    val requestedSn = payload.getString("sn")
    // Both the shop id and the serial must match this device; a missing value in the payload is a
    // mismatch.
    if (requestedShopId != shopScopeToken.shopId ||
        requestedSn != decision.localProfile.sn
    ) {
        error("设备用途请求与本机身份不一致")
    }
    // On the host itself the change is applied locally on the IO dispatcher, without any
    // messaging.
    if (decision.localProfile.isHost == true) {
        val targetSn = decision.localProfile.sn
        withContext(Dispatchers.IO) {
            deleteWithRequestContext(context::requireCurrent, body, shopScopeToken, targetSn)
        }
        return true
    }

    // No confirmed master yet: probe the saved master of this shop, or rediscover peers,
    // then read the role decision again.
    val shopRecord = decision.selectedMasterPeer?.profile ?: run {
        val savedPeer = OrderSyncTaskService.applicationContext
            ?.let { SyncLocalConfigPrefs(it).loadMasterState(ShopDataScope.currentShopIdOrNull()) }
            ?.takeIf { it.shopId == shopScopeToken.shopId }
            ?.let { saved ->
                manager.getKnownPeers().firstOrNull {
                    it.profile.sn == saved.sn && it.profile.shopId == shopScopeToken.shopId
                }
            }
        if (savedPeer != null) {
            runCatching { manager.probeDevicePresence(savedPeer.profile.sn) }
                .onFailure {
                    // runCatching also catches cancellation, so it is rethrown instead of being
                    // logged as a probe failure.
                    if (it is CancellationException) throw it
                    CoreLogger.e("OrderSyncTaskService", "设备用途请求定向探测主机失败 master=${savedPeer.profile.sn} body=$body", it)
                }
        } else {
            runCatching { manager.discoverPeers(true, true) }
                .onFailure {
                    if (it is CancellationException) throw it
                    CoreLogger.e("OrderSyncTaskService", "设备用途请求重新发现主机失败 body=$body", it)
                }
        }
        context.requireCurrent()
        // The refreshed decision counts only if the service still holds this same manager;
        // otherwise it is null and the request is deferred.
        OrderSyncTaskService.syncManager?.takeIf { it === manager }?.latestRoleDecision
            ?.selectedMasterPeer?.profile
    } ?: run {
        // A false return means the request was recorded for later, not applied.
        deferUntilMasterAvailable(context, decision, body, shopScopeToken, requestId, "master_not_confirmed_after_probe")
        return false
    }
    // Unlike the defer paths, a wrong shop, a non-host or a missing capability throws
    // IllegalStateException.
    check(
        shopRecord.shopId == shopScopeToken.shopId &&
            shopRecord.isHost == true
    ) { "没有可用的主机" }
    check(shopRecord.capabilities.contains(SyncDeviceCapability.DEVICE_TYPE_CHANGE_V2)) {
        "POS 主机需要升级后才能修改设备用途"
    }
    val message = OrderSyncTaskService.businessMessageManager.buildMessage(
        type = BusinessMessageType.DEVICE_TYPE_CHANGE_REQUEST,
        payload = body,
        targetSns = setOf(shopRecord.sn),
    )
    val masterResult = CompletableDeferred<Any>()
    val key = DeviceTypeChangeWaitKey(manager, shopScopeToken, message.messageId)
    val pendingWait = DeviceTypeChangeWait(
        key,
        context,
        decision.localProfile.sn,
        requestId,
        shopRecord.sn,
        shopRecord.masterSinceMillis,
        body,
        masterResult,
    )
    // The wait is registered before dispatch and removed in the finally block, so it exists for
    // the whole dispatch and await and never outlives this call.
    OrderSyncTaskService.pendingDeviceTypeChanges[key] = pendingWait
    try {
        val dispatch = try {
            context.requireCurrent()
            OrderSyncTaskService.businessMessageManager.dispatch(message, shopScopeToken, context)
        } catch (error: Exception) {
            // Cancellation is rethrown so it is not treated as a transport failure.
            if (error is CancellationException) throw error
            CoreLogger.e("OrderSyncTaskService", "设备用途请求暂未送达主机 requestId=$requestId master=${shopRecord.sn} body=$body", error)
            deferUntilMasterAvailable(context, decision, body, shopScopeToken, requestId, "transport_failure")
            return false
        }
        if (!dispatch.isAllSuccess()) {
            deferUntilMasterAvailable(context, decision, body, shopScopeToken, requestId, "delivery_unconfirmed result=$dispatch")
            return false
        }
        // The wait succeeds only if the master answers exactly true within 10 seconds (10_000 ms).
        // A timeout gives null, and any other value also defers the request.
        if (withTimeoutOrNull(10_000L) { masterResult.await() } != true) {
            deferUntilMasterAvailable(context, decision, body, shopScopeToken, requestId, "master_result_timeout")
            return false
        }
        context.requireCurrent()
    } finally {
        // Removes the entry only if it is still this wait.
        OrderSyncTaskService.pendingDeviceTypeChanges.remove(key, pendingWait)
    }
    return true
}

private suspend fun deferUntilMasterAvailable(
    request: DeviceControlRequestContext,
    decision: SyncRoleDecision,
    body: String,
    scopeToken: ShopDataScopeToken,
    requestId: String,
    reason: String,
) {
    // A stale request is rejected before anything is recorded.
    request.requireCurrent()
    CoreDeviceOnlineStore.recordDeviceTypeChange(
        decision.localProfile.sn,
        body,
        scopeToken,
        request::requireCurrent,
    )
    CoreLogger.w(
        "OrderSyncTaskService",
        "设备用途待主机同步 reason=$reason requestId=$requestId body=$body",
    )
}
