/*
 * Loads the current shop's device list, either from local storage or from a fetched snapshot that
 * falls back to local storage on failure. A host builds its snapshot with masterSnapshot; other
 * devices run loadResult exclusively per token and leader pair. Shop scope and leader are both
 * rechecked before pruning and decoding.
 */
package com.selvero.xyxpos.ordersystem.device

import android.util.Log
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeInfo
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import kotlinx.coroutines.ensureActive
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

internal suspend fun DeviceDirectoryRepository.load(
    fetch: Boolean,
    refreshNames: Boolean,
): List<CoreDeviceRuntimeInfo> {
    // Captured before any work so cancellation checks during pruning use this caller's context.
    val readingContext = coroutineContext
    if (!fetch) return loadLocalDevices()

    val token = ShopDataScope.captureToken()
    return try {
        fetchDevices(
            token = token,
            readingContext = readingContext,
            refreshOnlineNames = refreshNames,
        )
    } catch (error: CancellationException) {
        // Rethrown so that cancellation never turns into a local fallback.
        throw error
    } catch (error: Throwable) {
        // Fall back to the devices saved locally for this shop
        ShopDataScope.requireUnchanged(token)
        Log.e("DeviceDirectory", "设备资料刷新失败，继续展示本店已保存资料 shopId=${token.shopId}", error)
        loadLocalDevices()
    }
}

private suspend fun DeviceDirectoryRepository.fetchDevices(
    token: ShopDataScopeToken,
    readingContext: CoroutineContext,
    refreshOnlineNames: Boolean,
): List<CoreDeviceRuntimeInfo> {
    val currentRuntime = requireNotNull(OrderSyncTaskService.currentLocalRuntimeState())
    // A null host flag counts as not host.
    val isMaster = currentRuntime.isHost == true
    val snapshotLeader = OrderSyncTaskService.deviceDirectoryLeader()
        ?: return loadLocalDevices()
    require(snapshotLeader.shopId == token.shopId)
    val requestContext = if (isMaster) {
        null
    } else {
        OrderSyncTaskService.captureDeviceControlRequest(token)
    }
    val snapshot = if (isMaster) {
        masterSnapshot(token, refreshOnlineNames)
    } else {
        // Callers are keyed by the token and the leader they observed.
        requests.runExclusiveJoining(token to snapshotLeader) {
            loadResult(
                token = token,
                fence = snapshotLeader,
                refreshNames = refreshOnlineNames,
                request = requestContext,
                readingContext = readingContext,
            )
        }
    }
    ShopDataScope.requireUnchanged(token)
    // A leader change during the fetch throws, and load then falls back to local devices.
    check(OrderSyncTaskService.deviceDirectoryLeader() == snapshotLeader)
    val prunedSnapshot = pruneExcludedDevices(snapshot, token) { readingContext.ensureActive() }
    return prunedSnapshot?.devices(
        localSn = currentRuntime.sn,
        directLanSns = OrderSyncTaskService.directlyReachableDevices(),
    ) ?: emptyList()
}
