/*
 * Resumes shop-scoped caches and publications for one shop scope token; every helper either checks
 * that token or passes it to the store it calls. The slower loads run on the IO dispatcher.
 */
package com.selvero.xyxpos.sync.recovery

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.reset.BusinessDataResetManager
import com.selvero.xyxpos.core.data.handover.ShiftCashStore
import com.selvero.xyxpos.core.data.permission.RolePermissionCommands
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.data.goods.resumePublicationsForToken
import com.selvero.xyxpos.ordersystem.device.DeviceDirectoryRepository
import com.selvero.xyxpos.ordersystem.device.DeviceTypeUploadStore
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 裁剪图片缓存后，把返回的地址逐个加入原图预热队列。
 */
internal suspend fun pruneAndEnqueueImages(
    token: ShopDataScopeToken
) {
    // The token is rechecked before every enqueue, so a scope change stops the loop partway;
    // enqueue itself drops non-HTTP addresses.
    val existing = BootstrapImageCache.prune(token)
    for (url in existing) {
        ShopDataScope.requireUnchanged(token)
        BootstrapImageWarmup.enqueue(token, url)
    }
}

internal suspend fun resumeStaffAccounts(
    token: ShopDataScopeToken
) {
    ShopDataScope.requireUnchanged(token)
    // Loading uses a token captured after the check (loadLoginStaffAccounts captures its own), not
    // the caller's token.
    // When the cache is ready it is only read. Otherwise the accounts are loaded on the IO
    // dispatcher.
    if (PosStaffSession.isLoginStaffAccountsCacheReady()) {
        PosStaffSession.getLoginStaffAccounts()
    } else {
        withContext(Dispatchers.IO) {
            PosStaffSession.loadLoginStaffAccounts(false)
        }
    }
}

internal suspend fun resumeGoodsPublications(
    token: ShopDataScopeToken
) {
    // Goods publications resume on the IO dispatcher with the caller's token.
    withContext(Dispatchers.IO) {
        resumePublicationsForToken(token)
    }
}

internal suspend fun resumeCashPublications(
    token: ShopDataScopeToken
) {
    ShiftCashStore.resumePublications(token)
}

internal suspend fun resumeRolePermissionPublication(
    token: ShopDataScopeToken
) {
    RolePermissionCommands.resumePublication(token)
}

/**
 * 读取当前 shop 待上传设备类型批次中各记录的设备 SN。
 */
internal suspend fun readDeviceSerials(
    token: ShopDataScopeToken
): List<String> = DeviceTypeUploadStore.read(
    DeviceDirectoryRepository.context,
    token
).records.map { it.getString("sn") }

/**
 * 发布待呈现的业务重置通知；抢到副本重置锁时在后台启动后续处理。
 */
internal suspend fun publishPendingResetNotice(
    token: ShopDataScopeToken
) {
    // The pending notice is published before the lock attempt, whether or not the scan launches.
    BusinessDataResetManager.publishPendingNotice(token)
    val syncService = OrderSyncTaskService
    // tryLock returns false at once when the lock is held, so no second scan is launched and this
    // call never waits.
    if (syncService.replicaResetMutex.tryLock()) {
        // The scan runs in the service scope, so it is not tied to this caller's coroutine.
        syncService.scope.launch {
            syncService.beginConfirmedPublicationScanOrQueue()
        }
    }
}
