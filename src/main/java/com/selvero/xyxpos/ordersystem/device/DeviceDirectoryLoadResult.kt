/*
 * Fetches the device directory for a shop from the sync leader named by the fence, then decodes
 * and publishes it. The control request runs without the repository mutex. Once the reply arrives,
 * the mutex is taken and the shop scope and the leader fence are checked again. A reply from a
 * leader replaced during the round trip is therefore rejected before decode, publish or the
 * sourceRevision update.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import kotlin.coroutines.CoroutineContext

internal suspend fun loadResult(
    token: ShopDataScopeToken,
    fence: SyncLeaderFenceToken,
    refreshNames: Boolean,
    request: DeviceControlRequestContext?,
    readingContext: CoroutineContext,
): DeviceDirectorySnapshot {
    ShopDataScope.requireUnchanged(token)
    check(OrderSyncTaskService.deviceDirectoryLeader() == fence)
    // A null request fails with IllegalArgumentException before anything is sent.
    val response = OrderSyncTaskService.requestDeviceControl(
        fence.leaderSn,
        "DEVICE_DIRECTORY",
        JSONObject()
            .put("shopId", token.shopId)
            .put("refreshNames", refreshNames),
        requireNotNull(request)
    )
    return DeviceDirectoryRepository.mutex.withLock {
        ShopDataScope.requireUnchanged(token)
        check(OrderSyncTaskService.deviceDirectoryLeader() == fence) {
            "设备资料接收期间主机已变化"
        }
        // publish gets a callback that throws if the reading coroutine is no longer active.
        decode(
            response,
            token.shopId,
            fence.leaderSn,
            fence.epoch
        ).also { snapshot ->
            DeviceDirectoryRepository.publish(snapshot, token, fence) { readingContext.ensureActive() }
            DeviceDirectoryRepository.sourceRevision = DeviceDirectorySourceRevision(
                snapshot.shopId,
                snapshot.epoch,
                snapshot.leader,
                snapshot.revision
            )
        }
    }
}
