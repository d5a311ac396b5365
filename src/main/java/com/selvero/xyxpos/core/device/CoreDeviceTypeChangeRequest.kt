package com.selvero.xyxpos.core.device

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.core.DeviceTypeChangeWait
import com.selvero.xyxpos.sync.core.DeviceTypeChangeWaitKey
import com.selvero.xyxpos.sync.model.SyncDeviceCapability
import com.selvero.xyxpos.sync.model.SyncRoleDecision
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import retrofit2.SyncLocalConfigPrefs

/*
 * The device-purpose change request (project code the first commit had merged into library-named
 * files): a device asks the shop's host to change its purpose, and the host records a validated
 * request (loadDeviceType, from androidx.compose.runtime.RecompositionRunnerCoroutine; the host's own
 * request is recorded the same way). CoreDeviceOnlineStore reaches it as the sync manager's
 * requestDeviceTypeChange.
 */

/** The sync manager's device-purpose change request, as CoreDeviceOnlineStore calls it. */
internal suspend fun MasterSlaveSyncManager.requestDeviceTypeChange(
    context: DeviceControlRequestContext,
    body: String,
    shopScopeToken: ShopDataScopeToken,
): Boolean = requestLocalDeviceTypeChange(context, this, body, shopScopeToken)

/**
 * Returns true when this host recorded the request or the master confirmed it. Returns false when
 * the request was deferred to local records. It throws when there is no role decision, no request
 * id, a payload identity mismatch, or no usable master.
 */
internal suspend fun requestLocalDeviceTypeChange(
    context: DeviceControlRequestContext,
    manager: MasterSlaveSyncManager,
    body: String,
    shopScopeToken: ShopDataScopeToken,
): Boolean {
    currentCoroutineContext().ensureActive()
    context.requireCurrent()
    val decision = manager.latestRoleDecision ?: error("主机尚未就绪")
    val payload = JSON.parseObject(body)
    val requestId = payload.getString("requestId")?.takeIf { it.isNotBlank() }
        ?: error("设备用途请求缺少请求编号")
    val requestedShopId = payload.getLong("shopId")
    val requestedSn = payload.getString("sn")
    // The payload must name the token's shop and this device's sn. The sn comparison is
    // case-sensitive, so "a1" does not match a local "A1".
    if (requestedShopId != shopScopeToken.shopId ||
        requestedSn != decision.localProfile.sn
    ) {
        error("设备用途请求与本机身份不一致")
    }
    // A host validates and records its own request directly, with its own sn as the source.
    if (decision.localProfile.isHost == true) {
        val targetSn = decision.localProfile.sn
        withContext(Dispatchers.IO) {
            loadDeviceType(context::requireCurrent, body, shopScopeToken, targetSn)
        }
        return true
    }

    // No confirmed master yet: probe the saved master of this shop, or rediscover peers,
    // then read the role decision again.
    val shopRecord = decision.selectedMasterPeer?.profile ?: run {
        // A saved master is used only if it belongs to the token's shop and is among the known
        // peers with the same sn and shop.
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
                    // Rethrown so that runCatching does not swallow coroutine cancellation; other
                    // failures are only logged.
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
        // The decision is read again only if the service's current sync manager is this same
        // manager; otherwise the result is null and the request is deferred.
        OrderSyncTaskService.syncManager?.takeIf { it === manager }?.latestRoleDecision
            ?.selectedMasterPeer?.profile
    } ?: run {
        deferUntilMasterAvailable(context, decision, body, shopScopeToken, requestId, "master_not_confirmed_after_probe")
        return false
    }
    // The master must belong to the same shop, be a host and support DEVICE_TYPE_CHANGE_V2;
    // otherwise IllegalStateException is thrown.
    check(
        shopRecord.shopId == shopScopeToken.shopId &&
            shopRecord.isHost == true
    ) { "没有可用的主机" }
    check(shopRecord.capabilities.contains(SyncDeviceCapability.DEVICE_TYPE_CHANGE_V2)) {
        "POS 主机需要升级后才能修改设备用途"
    }
    val message = OrderSyncTaskService.businessMessageManager.buildMessage(
        type = BusinessMessageType.DEVICE_TYPE_CHANGE_REQUEST,
        body = body,
        targetSns = setOf(shopRecord.sn),
    )
    // Completed through the registered wait; only the value true counts as confirmation, see the
    // await below.
    val masterResult = CompletableDeferred<Any>()
    // The message id in the key keeps separate requests from sharing one wait.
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
    // Registered before dispatch, so a result that arrives while dispatch is still running finds
    // its wait.
    OrderSyncTaskService.pendingDeviceTypeChanges[key] = pendingWait
    try {
        val dispatch = try {
            context.requireCurrent()
            OrderSyncTaskService.businessMessageManager.dispatch(message, shopScopeToken, context)
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            CoreLogger.e("OrderSyncTaskService", "设备用途请求暂未送达主机 requestId=$requestId master=${shopRecord.sn} body=$body", error)
            deferUntilMasterAvailable(context, decision, body, shopScopeToken, requestId, "transport_failure")
            return false
        }
        // Delivery that is not confirmed for every target counts as not delivered.
        if (!dispatch.isAllSuccess) {
            deferUntilMasterAvailable(context, decision, body, shopScopeToken, requestId, "delivery_unconfirmed result=$dispatch")
            return false
        }
        // Null from the 10-second timeout, or any result other than true, defers the request.
        if (withTimeoutOrNull(10_000L) { masterResult.await() } != true) {
            deferUntilMasterAvailable(context, decision, body, shopScopeToken, requestId, "master_result_timeout")
            return false
        }
        // Checked after the wait, since the request context may have gone stale while suspended.
        context.requireCurrent()
    } finally {
        // Removes the entry only if it is still this wait.
        OrderSyncTaskService.pendingDeviceTypeChanges.remove(key, pendingWait)
    }
    return true
}

/**
 * Records the request locally with this device's sn as its source, then logs the reason. A request
 * context that is no longer current throws before anything is recorded.
 */
private suspend fun deferUntilMasterAvailable(
    request: DeviceControlRequestContext,
    decision: SyncRoleDecision,
    body: String,
    scopeToken: ShopDataScopeToken,
    requestId: String,
    reason: String,
) {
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

/**
 * Validates a purpose request against the shop's runtime devices and records it for sourceSn;
 * validation runs first and again inside the load and the record.
 */
internal suspend fun loadDeviceType(
    validation: () -> Unit,
    body: String,
    shopToken: ShopDataScopeToken,
    sourceSn: String
) {
    validation()
    val request = JSON.parseObject(body)
    val requestShopId = request.getLong("shopId")
    // A missing shopId fails the same way as another shop's id.
    check(requestShopId != null && requestShopId == shopToken.shopId) { "设备用途请求跨店" }
    val devices = CoreDeviceOnlineStore.loadRuntimeDevices(shopToken, validation)
    // Throws if sourceSn matches no runtime device or matches more than one.
    val device = devices.single { it.sn == sourceSn }
    val deviceId = request.getLong("deviceId")
    val sn = request.getString("sn")
    // The sn here is compared without regard to case, unlike the sender-side identity check.
    check(
        deviceId != null && deviceId > 0L &&
            device.deviceId == deviceId &&
            sn != null && sn.isNotBlank() &&
            device.sn.equals(sn, ignoreCase = true)
    ) { "设备用途请求与来源设备身份不一致" }
    val targetTypeValue = request.getString("targetType")
    checkNotNull(BackendDeviceType.fromValue(targetTypeValue)) { "目标类型无效" }
    // A device that is currently host may only change to CASHIER; any other target fails.
    check(device.isHost != true || targetTypeValue == "CASHIER") {
        "请先将其他 POS 设为主机"
    }
    // Checked again after the suspending load, before anything is recorded.
    ShopDataScope.requireUnchanged(shopToken)
    CoreDeviceOnlineStore.recordDeviceTypeChange(sourceSn, body, shopToken, validation)
}
