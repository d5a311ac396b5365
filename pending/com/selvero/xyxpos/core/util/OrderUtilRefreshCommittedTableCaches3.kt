/*
 * Runs private refresh steps for the current shop's caches, each guarded by a ShopDataScopeToken
 * so the work is dropped once the shop scope has moved on. The snapshot step clears the snapshot
 * flag under OrderUtil.cacheLock and then refreshes. The permission step captures the repository
 * generation, reads confirmed permissions in a Room transaction and writes them back under the
 * token. The desk steps rebuild the desk query cache under DeskInfoUtil.cacheLock, and the last
 * step starts a worker. A roster reader lists the sn of stored device members.
 */
package com.selvero.xyxpos.core.util

import android.content.Context
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.permission.ConfirmedRolePermissions
import com.selvero.xyxpos.core.data.permission.PosRolePermissionRepository
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.ordersystem.device.DeviceDirectoryRepository
import com.selvero.xyxpos.ordersystem.device.decodeDeviceRoster
import java.util.concurrent.Callable

/** 当前门店的桌台快照缓存标记为未初始化, 然后重新刷新快照缓存. */
private fun refreshCommittedTableCachesSnapshot(token: ShopDataScopeToken) {
    synchronized(OrderUtil.cacheLock) {
        // The flag is cleared only when the cache holds the token's shop, but the refresh below
        // runs either way.
        if (OrderUtil.cachedShopId == token.shopId) {
            OrderUtil.tableSnapshotCacheInitialized = false
        }
    }
    // This call is made after cacheLock is released, not while this function holds it.
    OrderUtil.refreshSnapshotCache()
}

/**
 * 角色权限刷新: 该 token 已恢复过权限时跳过; 否则在锁内捕获当前 [refreshGeneration],
 * 由 Room 事务读取已确认的权限, 再在代际未变时写回仓库.
 */
private fun refreshCommittedTableCachesPermissions(token: ShopDataScopeToken) {
    // 校验代际未变
    ShopDataScope.requireUnchanged(token)
    // The restoredToken check and the generation read share one lock hold, so the value passed on
    // is the one seen before the database read. A token that is already restored returns from
    // inside the lock with nothing read.
    val capturedGeneration = synchronized(PosRolePermissionRepository.lock) {
        if (PosRolePermissionRepository.restoredToken == token) return
        PosRolePermissionRepository.refreshGeneration.value
    }
    // The transaction runs outside the repository lock.
    val confirmedPermissions: ConfirmedRolePermissions = CoreDatabaseManager.database.runInTransaction(
        Callable<ConfirmedRolePermissions> {
            PosRolePermissionRepository.readConfirmedRolePermissions(token)
        }
    )
    ShopDataScope.withUnchanged(token) {
        PosRolePermissionRepository.applyConfirmedProjection(
            capturedGeneration,
            confirmedPermissions,
            token
        )
    }
}

/**
 * 桌台缓存刷新: 代际校验后, 在 DeskInfoUtil.cacheLock 下刷新当前门店的桌台查询缓存.
 */
private fun refreshCommittedTableCachesDeskFirst(token: ShopDataScopeToken) {
    ShopDataScope.requireUnchanged(token)
    // The shop id comes from the current scope after the token check, not from token.shopId.
    val expectedShopId = ShopDataScope.requireCurrentShopId()
    synchronized(DeskInfoUtil.cacheLock) {
        DeskInfoUtil.refreshDeskQueryCacheLocked(expectedShopId)
    }
}

/**
 * 与 [refreshCommittedTableCachesDeskFirst] 相同的桌台查询缓存刷新.
 */
private fun refreshCommittedTableCachesDeskSecond(token: ShopDataScopeToken) {
    ShopDataScope.requireUnchanged(token)
    val expectedShopId = ShopDataScope.requireCurrentShopId()
    synchronized(DeskInfoUtil.cacheLock) {
        DeskInfoUtil.refreshDeskQueryCacheLocked(expectedShopId)
    }
}

/**
 * 读取当前门店持久化的 device_runtime_roster 名单, 返回带 deviceId 的成员的 sn;
 * 解析失败时记录日志并重新抛出.
 */
private fun readPersistedDeviceRoster(token: ShopDataScopeToken): List<String> {
    val prefs = DeviceDirectoryRepository.context.applicationContext.getSharedPreferences(
        CoreSyncEnvironment.preferencesName("device_runtime_roster"),
        Context.MODE_PRIVATE
    )
    // Rosters are stored per shop, keyed by the shop id as text. A shop with no stored entry falls
    // back to the text "[]".
    val body = prefs.getString(token.shopId.toString(), "[]")
    return try {
        // Members without a deviceId are dropped before mapping, and filter and map keep the
        // stored order.
        decodeDeviceRoster(body).filter { it.deviceId != null }.map { it.sn }
    } catch (error: Exception) {
        // The log carries the token and the raw body before the error is rethrown to the caller.
        CoreLogger.e(
            "DeviceDirectory",
            "\u6301\u4e45\u6210\u5458\u540d\u5355\u8bfb\u53d6\u5931\u8d25 token=$token body=$body",
            error
        )
        throw error
    }
}

/**
 * 在代际未变时启动 worker.
 */
private fun refreshCommittedTableCachesLast(token: ShopDataScopeToken) {
    ShopDataScope.withUnchanged(token) {
        DeskInfoUtil.startNewWorkerOnlyIfCurrent(token)
    }
}
